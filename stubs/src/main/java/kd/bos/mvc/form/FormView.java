// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.data.DataStore;

/**
 * A form view: the model of the form's entity, the plug-ins that the form metadata names
 * (classpath metadata/<formId>.json, "plugins"; a list page takes "listPlugins" when given), controls by key (types from "controls"),
 * the page cache, and the messages, confirms and downloads the code shows.
 */
public class FormView implements IFormView, IClientViewProxy, IFormController {
    protected final FormShowParameter showParameter;
    protected final IFormView parent;
    protected final JSONObject meta;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final PageCache pageCache = new PageCache();
    protected IDataModel model;
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    public final List<String> messages = new ArrayList<>();
    public final List<String> downloads = new ArrayList<>();
    public final List<Object[]> confirms = new ArrayList<>();
    public final List<Object[]> clientActions = new ArrayList<>();
    protected Object returnData;
    protected String title;
    protected boolean closed;

    public FormView(FormShowParameter showParameter, IFormView parent) {
        this.showParameter = showParameter;
        this.parent = parent;
        this.meta = readMeta(showParameter.getFormId());
    }

    /** The form metadata (the metadata file, or JSON loaded at run time), or an empty object when the form has none. */
    public static JSONObject readMeta(String formId) {
        JSONObject m = MetadataDao.getMeta(formId);
        return m == null ? new JSONObject() : m;
    }

    /** Opens the form: creates the plug-ins and fires the open events in the host's order. Returns false when preOpenForm cancels. */
    public boolean open() {
        String pluginsKey = this instanceof kd.bos.list.IListView && meta.containsKey("listPlugins") ? "listPlugins" : "plugins";
        if (meta.getJSONArray(pluginsKey) != null) {
            for (Object cls : meta.getJSONArray(pluginsKey)) {
                try {
                    Object p = Class.forName(cls.toString()).getDeclaredConstructor().newInstance();
                    if (p instanceof AbstractFormPlugin) {
                        ((AbstractFormPlugin) p).setView(this);
                        plugins.add((AbstractFormPlugin) p);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("plug-in " + cls + ": " + e, e);
                }
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(showParameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) return false;
        String entity = showParameter.getFormId();
        if (showParameter instanceof kd.bos.list.ListShowParameter && !MetadataDao.exists(entity)) {
            entity = ((kd.bos.list.ListShowParameter) showParameter).getBillFormId();
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(EntityMetadataCache.getDataEntityType(entity));
        fire(p -> p.getEntityType(typeArgs));
        MainEntityType type = typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : typeArgs.getOriginalEntityType();
        Consumer<PropertyChangedArgs> changed = e -> fire(p -> p.propertyChanged(e));
        model = showParameter instanceof BillShowParameter ? new BillModel(type, changed) : new FormDataModel(type, changed);
        SessionManager.getCurrent().put(this);
        LoadCustomControlMetasArgs custom = new LoadCustomControlMetasArgs(showParameter);
        fire(p -> p.loadCustomControlMetas(custom));
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        DynamicObject stored = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, showParameter.getFormId());
        if (stored != null) {
            ((FormDataModel) model).loadData(stored);
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        return true;
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) event.accept(p);
    }

    public List<AbstractFormPlugin> getPlugins() { return plugins; }
    public JSONObject getMeta() { return meta; }
    public boolean isClosed() { return closed; }
    public String getTitle() { return title; }
    public Map<String, Control> getControls() { return controls; }

    @Override public IDataModel getModel() { return model; }
    @Override public IPageCache getPageCache() { return pageCache; }
    @Override public IFormView getParentView() { return parent; }
    @Override public IFormView getView(String pageId) { return SessionManager.getCurrent().getView(pageId); }
    @Override public FormShowParameter getFormShowParameter() { return showParameter; }
    @Override public String getPageId() { return showParameter.getPageId(); }
    @Override public String getEntityId() { return showParameter.getFormId(); }

    /**
     * The control of this key: its type from the metadata "controls", else from a plug-in's onGetControl, else from the model
     * (an entry grid or a field edit); null for a key the form does not have.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            if (c == null) return null;
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Control newControl(String key) {
        JSONObject types = meta.getJSONObject("controls");
        String type = types == null ? null : types.getString(key);
        if (type != null) {
            Control c = instantiate(type);
            if (c != null) return c;
        }
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        fire(p -> p.onGetControl(args));
        if (args.getControl() != null) return args.getControl();
        FormDataModel m = (FormDataModel) model;
        if (m != null && m.getDataEntityType().getAllEntities() != null && m.getDataEntityType().getAllEntities().containsKey(key)
                && !key.equals(m.getDataEntityType().getName())) {
            return new kd.bos.form.control.EntryGrid();
        }
        if (m != null) {
            String entry = m.entryOf(key);
            IDataEntityProperty prop = entry == null ? m.getDataEntityType().getProperty(key) : m.getDataEntityType().getAllEntities().get(entry).getProperty(key);
            if (prop != null) {
                Control c = instantiate("kd.bos.form.field." + prop.getClass().getSimpleName().replaceAll("Prop$", "Edit"));
                return c != null ? c : new kd.bos.form.field.FieldEdit();
            }
        }
        return null;
    }

    private static Control instantiate(String type) {
        String[] pkgs = {"", "kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.", "kd.bos.list.", "kd.bos.filter."};
        for (String p : pkgs) {
            try {
                return (Control) Class.forName(p + type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                // next package
            }
        }
        return null;
    }

    @Override
    public void createControlIndex(List<?> items) {
        for (Object o : items) {
            if (o instanceof Control) {
                ((Control) o).setView(this);
                controls.put(((Control) o).getKey(), (Control) o);
            }
        }
    }

    @Override public void setVisible(Boolean v, String... keys) { for (String k : keys) visible.put(k, v); }
    @Override public void setEnable(Boolean v, String... keys) { for (String k : keys) enabled.put(k, v); }
    @Override public void setEnable(Boolean v, int row, String... keys) { for (String k : keys) enabled.put(k + "#" + row, v); }
    /**
     * The updateView overloads have empty bodies in this stub, so nothing is sent to a page. In
     * the host, updateView pushes the model's current values to the client.
     */
    @Override public void updateView() { }
    @Override public void updateView(String key) { }
    @Override public void updateView(String key, int row) { }
    @Override public void updateControlMetadata(String key, Map<String, Object> m) { controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(m); }
    /**
     * This stub shows nothing to a user. Each message is appended to the messages list with a kind
     * prefix. The message type and the display time passed to the other overloads are dropped.
     */
    @Override public void showMessage(String msg) { messages.add("message: " + msg); }
    @Override public void showMessage(String msg, String detail, MessageTypes type) { messages.add("message: " + msg + (detail == null ? "" : " / " + detail)); }
    @Override public void showTipNotification(String msg) { messages.add("tip: " + msg); }
    @Override public void showTipNotification(String msg, Integer ms) { messages.add("tip: " + msg); }
    @Override public void showErrorNotification(String msg) { messages.add("error: " + msg); }
    @Override public void showFieldTip(FieldTip tip) { messages.add("fieldtip: " + tip); }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, null, listener, null, null);
    }

    /**
     * No box is shown in this stub. The detail, the message box types and the button names are
     * ignored. The call is only queued in confirms, and answer later replies to the most recent
     * entry first.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, Object types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNames, String customValue) {
        messages.add("confirm: " + msg + (listener == null ? "" : " [" + listener.getCallBackId() + "]"));
        confirms.add(new Object[] {msg, listener, customValue});
    }

    /** The user answers the last open confirm box: confirmCallBack of the plug-in that asked. */
    public boolean answer(MessageBoxResult result) {
        if (confirms.isEmpty()) return false;
        Object[] c = confirms.remove(confirms.size() - 1);
        ConfirmCallBackListener l = (ConfirmCallBackListener) c[1];
        if (l != null && l.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(), result, (String) c[2]));
        }
        return true;
    }

    /**
     * Opens a child form (modal or in a container of this view) with this view as its parent. The custom params
     * reach the child as the host sends them: through JSON (an enum arrives as its name, a bean as a JSON object).
     */
    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        Map<String, Object> sent = com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(p.getCustomParams()));
        p.getCustomParams().clear();
        p.getCustomParams().putAll(sent);
        FormView child = p instanceof kd.bos.list.ListShowParameter ? new kd.bos.mvc.list.ListView(p, this) : new FormView(p, this);
        child.open();
    }

    /**
     * No file is delivered in this stub. The host sends the download to the client, while here the
     * URL is only recorded in downloads.
     */
    @Override public void download(String url) { downloads.add(url); }
    @Override public void returnDataToParent(Object data) { this.returnData = data; }
    public Object getReturnData() { return returnData; }
    /**
     * sendFormAction has an empty body in this stub, so no pending client actions are sent for the
     * given view.
     */
    @Override public void sendFormAction(IFormView view) { }
    @Override public void setFormTitle(LocaleString t) { this.title = t == null ? null : t.toString(); }
    @Override public void addAction(String name, Object param) { clientActions.add(new Object[] {name, param}); }
    @Override public void registerListener() { fire(p -> p.registerListener(new EventObject(this))); }

    @Override
    public <T> T getService(Class<T> clazz) {
        return clazz.isInstance(this) ? clazz.cast(this) : null;
    }

    /** Closes the view; a close callback goes to the parent's plug-in with the return data. */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        fire(p -> p.beforeClosed(new EventObject(this)));
        SessionManager.getCurrent().remove(getPageId());
        kd.bos.form.CloseCallBack cb = showParameter.getCloseCallBack();
        if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(parent, cb.getActionId(), returnData));
        }
    }

    /** An entry row operation moves the selected row of the grid that has one by one place (the grid's key is the entry's). */
    private void moveEntryRow(int step) {
        for (Control c : controls.values()) {
            int[] rows = c instanceof kd.bos.form.control.EntryGrid ? ((kd.bos.form.control.EntryGrid) c).getSelectRows() : null;
            if (rows == null || rows.length == 0) continue;
            kd.bos.dataentity.entity.DynamicObjectCollection entry = model.getEntryEntity(c.getKey());
            int to = rows[0] + step;
            if (to < 0 || to >= entry.size()) return;
            entry.add(to, entry.remove(rows[0]));
            ((kd.bos.form.control.EntryGrid) c).selectRows(to);
            return;
        }
    }

    /**
     * Runs an operation: beforeDoOperation (may cancel), the operation itself (an operation of type save, saveandnew
     * or submit writes the data entity and the files freshly uploaded to its attachment panels to the store; the type
     * of a key comes from the metadata "operations", else the key is the type), afterDoOperation.
     */
    @Override
    public Object invokeOperation(String operateKey) {
        FormOperate op = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) return false;
        JSONObject ops = meta.getJSONObject("operations");
        String opType = ops != null && ops.getString(operateKey) != null ? ops.getString(operateKey) : operateKey;
        if ("save".equals(opType) || "saveandnew".equals(opType) || "submit".equals(opType)) {
            DataStore.save(model.getDataEntity());
            saveAttachments();
            showParameter.setStatus(kd.bos.bill.OperationStatus.EDIT);
        }
        if ("moveentryup".equals(opType) || "moveentrydown".equals(opType)) moveEntryRow("moveentryup".equals(opType) ? -1 : 1);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, true)));
        if ("close".equals(opType)) close();
        return true;
    }

    /** Stores the files freshly uploaded to the attachment panels (temp-file URLs) as the record's attachments; the panels then show those. */
    private void saveAttachments() {
        for (Control c : controls.values()) {
            if (!(c instanceof kd.bos.form.control.AttachmentPanel)) continue;
            for (Map<String, Object> a : ((kd.bos.form.control.AttachmentPanel) c).getAttachmentData()) {
                String url = (String) a.get("url");
                if (url.contains("configKey")) {
                    a.put("url", kd.bos.servicehelper.AttachmentServiceHelper.addAttachment(getEntityId(), model.getDataEntity().getPkValue(), c.getKey(),
                            (String) a.get("name"), kd.bos.fileservice.FileStore.read(url)));
                }
            }
        }
    }

    /**
     * A toolbar item click: itemClick to the listeners registered on the toolbars (one toolbar when given), then the
     * operation the metadata "items" binds to the item, if any.
     */
    public void itemClick(String itemKey, String toolbarKey) {
        List<ItemClickListener> ls = new ArrayList<>();
        for (Control c : controls.values()) {
            if (c instanceof kd.bos.form.control.Toolbar && (toolbarKey == null || toolbarKey.equals(c.getKey()))) {
                for (ItemClickListener l : ((kd.bos.form.control.Toolbar) c).getItemClickListeners()) if (!ls.contains(l)) ls.add(l);
            }
        }
        for (ItemClickListener l : ls) {
            kd.bos.form.control.events.BeforeItemClickEvent b = new kd.bos.form.control.events.BeforeItemClickEvent(this, itemKey, itemKey);
            l.beforeItemClick(b);
            if (!b.isCancel()) l.itemClick(new ItemClickEvent(this, itemKey, itemKey));
        }
        JSONObject items = meta.getJSONObject("items");
        if (items != null && items.getString(itemKey) != null) invokeOperation(items.getString(itemKey));
    }

    /** A button/label click: beforeClick, then click, to the click listeners of the control. */
    public void click(String key) {
        Control c = getControl(key);
        if (c == null) throw new IllegalArgumentException("no control " + key + " in " + getEntityId());
        for (kd.bos.form.control.events.ClickListener l : new ArrayList<>(c.getClickListeners())) {
            kd.bos.form.control.events.BeforeClickEvent b = new kd.bos.form.control.events.BeforeClickEvent(c);
            l.beforeClick(b);
            if (!b.isCancel()) l.click(new EventObject(c));
        }
    }

}
