/*
 * Modal page for picking an entry import template. On load it queries the hies_entry_tpl rows of
 * type IMPT for the entity and entry passed in as custom params. It fills the template combo with
 * those rows, sorted by number. OK hands the chosen template id back to the opener and closes the
 * page.
 */
package kd.hrmp.hies.entry.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hrmp.hies.entry.common.HiesEntryRes;

/**
 * 按引入模板引出时选择分录引入模板：列出表单实体与分录的引入模板，确定后把模板ID返回给父页面
 */
public class EntryTplExptSelectPlugin extends AbstractFormPlugin {

    private static final String FIELD_TEMPLATE = "template";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button gets a click handler; click checks the source key again before
        // acting.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String entityId = this.getView().getFormShowParameter().getCustomParam("entityId");
        String entryKey = this.getView().getFormShowParameter().getCustomParam("entryKey");
        QFilter filter = new QFilter("entity.id", "=", entityId)
                .and(new QFilter("entrytype", "=", entryKey))
                .and(new QFilter("tmpltype", "=", "IMPT"));
        // Only id, number and name are read; the rows come back sorted by number.
        DynamicObjectCollection templates = QueryServiceHelper.query("hies_entry_tpl", "id,number,name", new QFilter[]{filter}, "number", -1);
        List<ComboItem> items = new ArrayList<>(templates.size());
        for (DynamicObject template : templates) {
            // The caption joins name and number, e.g. "Sales # T001", while the combo value is the
            // id as a string.
            items.add(new ComboItem(new LocaleString(template.getString("name") + " # " + template.getString("number")), template.getString("id")));
        }
        ComboEdit combo = this.getControl(FIELD_TEMPLATE);
        combo.setComboItems(items);
        // With exactly one template it is preselected so OK can be pressed at once; with none the
        // combo stays empty and OK shows the tip below.
        if (items.size() == 1) {
            this.getModel().setValue(FIELD_TEMPLATE, items.get(0).getValue());
        }
    }

    @Override
    public void click(EventObject evt) {
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        Object templateId = this.getModel().getValue(FIELD_TEMPLATE);
        // Guards both no selection and an empty value before anything is returned.
        if (templateId == null || templateId.toString().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择引入模板。", HiesEntryRes.EntryTplExptSelectPlugin_1.resId(), "hrmp-hies-entry"));
            return;
        }
        // The id is handed back before the page closes; the opener's closed callback reads it as
        // return data.
        this.getView().returnDataToParent(templateId);
        this.getView().close();
    }
}
