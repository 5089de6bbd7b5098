/*
 * Adds a copy step to the runner that opens a form in add-new status, filled from a stored record.
 * copy builds the show parameter and a CopyView, opens the view and makes it the current one.
 * CopyView.open runs the plug-in lifecycle itself: it creates new data, copies every field of the
 * loaded record except id, and fires afterCopyData before the bind events. The step runs inside
 * FormSteps.act, so the view changes it causes are printed.
 */
package kd.hies.examples;

import java.util.EventObject;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The host's copy of a stored record: {"copy": "hies_entry_tpl", "pkId": 1, "params": {...}} opens the form new,
 * with the stored record's values (a new record) and fires afterCopyData instead of afterCreateNewData.
 */
public class EntryFormSteps {

    public static void register(Map<String, Consumer<JSONObject>> steps, Map<String, Function<String, Object>> prints) {
        // Wrapping the copy in FormSteps.act prints the views that open and the values that
        // change.
        steps.put("copy", s -> FormSteps.act(() -> copy(s)));
    }

    static void copy(JSONObject s) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(s.getString("copy"));
        if (s.getJSONObject("params") != null) p.setCustomParams(s.getJSONObject("params"));
        // The iscopy custom parameter is added after the caller's params are set. Plug-ins can
        // read it to tell a copy from a plain new record.
        p.setCustomParam("iscopy", true);
        p.setPkId(s.get("pkId"));
        p.setStatus(OperationStatus.ADDNEW);
        CopyView v = new CopyView(p);
        v.open();
        // The view becomes current only after open returns, so an exception during open leaves the
        // previous view current.
        FormSteps.current = v;
    }

    /** A form view opened as a copy of the record named by the show parameter's pkId. */
    static class CopyView extends FormView {
        CopyView(BaseShowParameter p) {
            super(p, null);
        }

        @Override
        public boolean open() {
            // Creates each plug-in class named in the form's metadata with its no-argument
            // constructor and binds it to this view. A class that cannot be loaded or built stops
            // the open with an IllegalStateException that names the class.
            for (Object cls : meta.getJSONArray("plugins")) {
                try {
                    AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(cls.toString()).getDeclaredConstructor().newInstance();
                    plugin.setView(this);
                    plugins.add(plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("plug-in " + cls + ": " + e, e);
                }
            }
            kd.bos.form.events.PreOpenFormEventArgs pre = new kd.bos.form.events.PreOpenFormEventArgs(showParameter);
            fire(x -> x.preOpenForm(pre));
            // The model is built after preOpenForm. Its change callback forwards property changes
            // to every plug-in.
            model = new kd.bos.mvc.bill.BillModel(EntityMetadataCache.getDataEntityType(showParameter.getFormId()),
                    e -> fire(x -> x.propertyChanged(e)));
            // The view is registered with the session before initialize runs, so it appears in the
            // session's view list that FormSteps.act compares.
            SessionManager.getCurrent().put(this);
            fire(AbstractFormPlugin::initialize);
            fire(x -> x.registerListener(new EventObject(this)));
            DynamicObject source = BusinessDataServiceHelper.loadSingle(((BaseShowParameter) showParameter).getPkId(),
                    showParameter.getFormId());
            // The new data entity takes each property of the source except id. The copy therefore
            // keeps the stored values without taking over the source's primary key.
            model.createNewData();
            DynamicObject data = model.getDataEntity();
            for (String name : source.names()) {
                if (!"id".equals(name)) data.set(name, source.get(name));
            }
            fire(x -> x.afterCopyData(new EventObject(this)));
            fire(x -> x.beforeBindData(new EventObject(this)));
            fire(x -> x.afterBindData(new EventObject(this)));
            return true;
        }
    }
}
