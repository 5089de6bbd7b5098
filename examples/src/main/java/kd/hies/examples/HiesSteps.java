package kd.hies.examples;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.util.EntityTreeServiceHelper;
import kd.hr.hies.common.util.TemplateFormCommonUtil;

/**
 * The template form's part that is not in this code: it opens an entity's field tree in a tab of the
 * current template view with TemplateFormCommonUtil.addTabPage, handing on the template rows of that
 * entity as the data map.
 * {"tabpage": "<entity number>", "name": "...", "queryentity": null, "isImport": true, "status": "EDIT"}
 * It also keeps rows the child form does not fill itself (the fields with a back-end default):
 * {"newrow": "<entry key>", "values": {"<field>": value}} adds a row to the current view's entry.
 * And it opens a dialog from a template row and takes what the dialog returns:
 * {"dialog": "<form id>", "params": {...}} shows the form modal from the current view; the returned
 * data is printed when the dialog closes. {"print": "params"} prints the current view's custom params.
 */
public final class HiesSteps {
    private HiesSteps() { }

    public static void register(Map<String, Consumer<JSONObject>> steps, Map<String, Function<String, Object>> prints) {
        steps.put("tabpage", s -> FormSteps.act(() -> addTabPage(FormSteps.current, s)));
        steps.put("dialog", s -> FormSteps.act(() -> {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(s.getString("dialog"));
            p.getOpenStyle().setShowType(ShowType.Modal);
            p.setCustomParams(s.getJSONObject("params"));
            p.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
                @Override
                public void closedCallBack(ClosedCallBackEvent e) {
                    System.out.println("  returned: " + JSON.toJSONString(e.getReturnData()));
                }
            }, "dialog"));
            FormSteps.current.showForm(p);
        }));
        prints.put("params", a -> FormSteps.current.getFormShowParameter().getCustomParams());
        steps.put("newrow", s -> FormSteps.act(() -> {
            int row = FormSteps.current.getModel().createNewEntryRow(s.getString("newrow"));
            s.getJSONObject("values").forEach((k, v) -> FormSteps.current.getModel().setValue(k, v, row));
        }));
    }

    static void addTabPage(IFormView view, JSONObject s) {
        String entity = s.getString("tabpage");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject row : view.getModel().getEntryEntity("tpltreeentryentity")) {
            if (entity.equals(row.getString("childentity"))) {
                rows.add(row);
            }
        }
        Map<String, Map<String, java.util.LinkedHashMap<String, Object>>> entityMap = EntityTreeServiceHelper.getnEntityMap(rows);
        Map<String, LinkedHashMap<String, Object>> dataMap = new LinkedHashMap<>();
        entityMap.values().forEach(dataMap::putAll);
        String uniqueval = (String) view.getModel().getValue("mainentityuniqueval");
        // The template's query entity by number, "" when it has none (as TemplateFormCommonUtil.getQuerySelectField).
        DynamicObject queryEntity = (DynamicObject) view.getModel().getValue("queryentity");
        String query = s.getString("queryentity") != null ? s.getString("queryentity") : queryEntity != null ? queryEntity.getString("number") : "";
        TemplateFormCommonUtil.addTabPage(view, new CustomTabPage(entity, s.getString("name")), entity, query,
                !Boolean.FALSE.equals(s.getBoolean("isImport")), false, true, false, true, true, uniqueval, dataMap,
                OperationStatus.valueOf(s.getString("status") == null ? "EDIT" : s.getString("status")));
    }
}
