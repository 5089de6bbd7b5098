/*
 * Drives the runner's simulated forms as a user would: each step performs one action on the
 * current view, and each print reports part of a view's state. Every step except wait runs inside
 * act, which compares a text snapshot of all open views from before and after the action. act
 * prints each changed, added or removed entry and each view that opened, then moves current to a
 * newly opened modal view or to the parent of a closed one. Because every step reads the static
 * current field, steps depend on the order the script gives them. Snapshot text comes from head,
 * controls and text, which shorten values to brief strings.
 */
package kd.hies.examples;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** The form steps of the runner: a user's actions on the open forms, and what they show. */
public final class FormSteps {
    /** The view the next step acts on. */
    static FormView current;

    private FormSteps() { }

    /**
     * Each print gets an optional argument string: entry uses it as the entry name, tree as the
     * tree control key, and the rest ignore it.
     */
    public static void register(Map<String, Consumer<JSONObject>> steps, Map<String, Function<String, Object>> prints) {
        steps.put("open", s -> act(() -> open(s)));
        // Switches current to the last open view of the given form id, found in session order, and
        // changes nothing else.
        steps.put("view", s -> act(() -> current = find(s.getString("view"))));
        // A missing row becomes -1, which sets a header field instead of an entry row.
        steps.put("set", s -> act(() -> set(s.getString("set"), s.get("value"), s.getInteger("row") == null ? -1 : s.getInteger("row"))));
        steps.put("select", s -> act(() -> select(s.getJSONArray("select"), s.getString("grid"), Boolean.TRUE.equals(s.getBoolean("all")))));
        steps.put("click", s -> act(() -> current.click(s.getString("click"))));
        steps.put("tab", s -> act(() -> ((Tab) current.getControl(s.getString("tab"))).selectTab(s.getString("page"))));
        steps.put("item", s -> act(() -> current.itemClick(s.getString("item"), s.getString("toolbar"))));
        steps.put("op", s -> act(() -> System.out.println("  op " + s.getString("op") + ": " + current.invokeOperation(s.getString("op")))));
        // A node is checked unless checked is given as false.
        steps.put("check", s -> act(() -> tree(s.getString("tree")).fireTreeNodeCheck(s.getString("check"), !Boolean.FALSE.equals(s.getBoolean("checked")))));
        steps.put("search", s -> act(() -> search(s.getString("search"))));
        steps.put("answer", s -> act(() -> answer(MessageBoxResult.valueOf(s.getString("answer")))));
        steps.put("return", s -> act(() -> giveBack(s.get("return"))));
        steps.put("upload", s -> act(() -> upload(s.getString("upload"), s.getString("key"))));
        // wait runs outside act, so it prints no view changes, only a note when it times out.
        steps.put("wait", s -> waitTasks(s.getIntValue("wait")));
        prints.put("model", a -> head(current));
        prints.put("entry", a -> rows(current.getModel(), a));
        prints.put("tree", a -> tree(a).print().trim().replace("\n", "\n  "));
        prints.put("messages", a -> current.messages);
        prints.put("downloads", a -> current.downloads);
        prints.put("cache", a -> current.getPageCache().getAll());
        prints.put("controls", a -> controls(current));
    }

    /** Runs a user action and prints what changed in the open views; a modal form opened by it becomes current. */
    static void act(Runnable action) {
        // The snapshot and the view list are taken before the action, so the comparisons below
        // show only what the action changed.
        Map<String, String> before = snapshot();
        List<IFormView> viewsBefore = SessionManager.getCurrent().getViews();
        action.run();
        for (IFormView v : SessionManager.getCurrent().getViews()) {
            if (!viewsBefore.contains(v)) {
                FormShowParameter p = v.getFormShowParameter();
                System.out.println("  opened " + p.getFormId() + " (" + p.getOpenStyle().getShowType()
                        + (p.getOpenStyle().getTargetKey() == null ? "" : " in " + p.getOpenStyle().getTargetKey()) + ")");
                // Only a modal view becomes current; a view shown in a tab or another target is
                // reported but not switched to. If several modal views open, the last one in
                // session order becomes current.
                if (p.getOpenStyle().getShowType() == ShowType.Modal && v != current) current = (FormView) v;
            }
        }
        // A closed current view gives way to its parent. For example, after a return step closes a
        // picker, the form that opened it is current again. A closed view with no parent leaves
        // current null.
        if (current != null && current.isClosed()) current = (FormView) current.getParentView();
        Map<String, String> after = snapshot();
        for (Map.Entry<String, String> e : after.entrySet()) {
            // Only keys whose text changed are printed, so an action that changes nothing prints
            // only the views it opened.
            if (!Objects.equals(before.get(e.getKey()), e.getValue())) System.out.println("  " + e.getKey() + " = " + e.getValue());
        }
        // Keys missing after the action, such as those of a closed view, are reported as removed.
        for (String k : before.keySet()) if (!after.containsKey(k)) System.out.println("  " + k + " removed");
    }

    static void open(JSONObject s) {
        String formId = s.getString("open");
        String type = FormView.readMeta(formId).getString("formType");
        // The show parameter type follows the metadata's formType. list, or list:true in the step,
        // opens a ListView; dynamic opens a plain form; bill opens a bill form; any other type
        // opens a base data form.
        FormShowParameter p = "list".equals(type) || Boolean.TRUE.equals(s.getBoolean("list")) ? new ListShowParameter() : "dynamic".equals(type) ? new FormShowParameter()
                : "bill".equals(type) ? new BillShowParameter() : new BaseShowParameter();
        p.setFormId(formId);
        if (s.getJSONObject("params") != null) p.setCustomParams(s.getJSONObject("params"));
        // pkId is used only for bill forms, which then open in edit status. A status given in the
        // step is applied afterwards and overrides this one.
        if (s.get("pkId") != null && p instanceof BillShowParameter) {
            ((BillShowParameter) p).setPkId(s.get("pkId"));
            p.setStatus(OperationStatus.EDIT);
        }
        if (s.getString("status") != null) p.setStatus(OperationStatus.valueOf(s.getString("status")));
        FormView v = p instanceof ListShowParameter ? new ListView(p, null) : new FormView(p, null);
        // An open that returns false leaves the previous view current.
        if (v.open()) current = v;
        else System.out.println("  open cancelled");
    }

    static FormView find(String formId) {
        FormView found = null;
        for (IFormView v : SessionManager.getCurrent().getViews()) {
            // The loop does not stop at the first match, so when several views show the same form
            // the last one in session order is returned.
            if (v.getFormShowParameter().getFormId().equals(formId)) found = (FormView) v;
        }
        if (found == null) throw new IllegalArgumentException("no open view " + formId);
        return found;
    }

    /** A user edit; on a base data field with F7 listeners, beforeF7Select comes first and a close callback set there gets the pick. */
    static void set(String field, Object value, int row) {
        Object c = current.getControl(field);
        // The F7 path applies only when some listener handles beforeF7Select. Other fields,
        // including base data fields without listeners, get the value directly below.
        if (c instanceof BasedataEdit && !((BasedataEdit) c).getBeforeF7SelectListeners().isEmpty()) {
            FormDataModel m = (FormDataModel) current.getModel();
            // entryOf gives the entry that owns the field, or null for a header field, and the
            // property is looked up in that entity type.
            String entry = m.entryOf(field);
            IDataEntityProperty prop = (entry == null ? m.getDataEntityType() : m.getDataEntityType().getAllEntities().get(entry)).getProperty(field);
            ListShowParameter lp = new ListShowParameter();
            lp.setFormId("bos_listf7");
            // The picker lists the property's base data entity; a property that is not base data
            // falls back to the field key.
            lp.setBillFormId(prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : field);
            // A header edit (row -1) is reported to the listeners as row 0.
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, prop, Math.max(row, 0), lp);
            // Listeners are copied before the loop, so a listener that adds or removes listeners
            // does not disturb the iteration.
            for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getBeforeF7SelectListeners())) l.beforeF7Select(e);
            if (e.isCancel()) {
                System.out.println("  F7 cancelled");
                return;
            }
            if (!lp.getListFilterParameter().getQFilters().isEmpty()) System.out.println("  F7 filters: " + lp.getListFilterParameter().getQFilters());
            // A plug-in close callback set during beforeF7Select receives the pick as a one-row
            // selection, or an empty one when the value is null. In that case the model value is
            // not set here.
            if (lp.getCloseCallBack() != null && lp.getCloseCallBack().getPlugin() instanceof AbstractFormPlugin) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                if (value != null) rows.add(new ListSelectedRow(value));
                ((AbstractFormPlugin) lp.getCloseCallBack().getPlugin()).closedCallBack(new ClosedCallBackEvent(c, lp.getCloseCallBack().getActionId(), rows));
                return;
            }
        }
        // A whole BigDecimal (scale 0 or less) becomes a long: 5 becomes 5L and 5E+2 becomes 500L,
        // while 5.0 has scale 1 and stays a BigDecimal. longValueExact throws when the value does
        // not fit in a long.
        if (value instanceof BigDecimal && ((BigDecimal) value).scale() <= 0) value = ((BigDecimal) value).longValueExact();
        if (c instanceof ComboEdit && value != null) {
            // As the client, a combo takes only a value among its items: those the plug-ins set on it, else the field's own.
            List<String> offered = ((ComboEdit) c).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
            if (offered.isEmpty()) {
                FormDataModel m = (FormDataModel) current.getModel();
                String entry = m.entryOf(field);
                IDataEntityProperty prop = (entry == null ? m.getDataEntityType() : m.getDataEntityType().getAllEntities().get(entry)).getProperty(field);
                offered = ((ComboProp) prop).getComboItems().stream().map(ValueMapItem::getValue).collect(Collectors.toList());
            }
            // A multi-select value is a comma-separated list and each part is checked. Empty
            // parts, as in a,,b, pass the check.
            for (String v : String.valueOf(value).split(",")) {
                if (!v.isEmpty() && !offered.contains(v)) throw new IllegalArgumentException(field + " offers no item " + v + ", only " + offered);
            }
        }
        // Row -1 sets the header field; any other value sets the field on that entry row.
        if (row < 0) current.getModel().setValue(field, value);
        else current.getModel().setValue(field, value, row);
    }

    static void select(JSONArray rows, String grid, boolean all) {
        // When no grid is given, the list's billlistap control is used.
        Control c = current.getControl(grid == null ? "billlistap" : grid);
        if (c instanceof BillList) {
            ((BillList) c).getSelectedRows().clear();
            for (Object pk : rows) ((BillList) c).getSelectedRows().add(new ListSelectedRow(pk));
            ((BillList) c).getEntryState().setSelectAllRows(all);
        } else {
            // An entry grid takes row indexes. The first index becomes the focused row, or -1 when
            // no row is selected.
            int[] r = rows.stream().mapToInt(o -> ((Number) o).intValue()).toArray();
            ((EntryGrid) c).selectRows(r, r.length == 0 ? -1 : r[0]);
        }
    }

    static TreeView tree(String key) {
        // Without a key, the first control typed TreeView in the metadata's control map is used;
        // with none, an IllegalArgumentException is thrown.
        if (key != null) return current.getControl(key);
        JSONObject types = current.getMeta().getJSONObject("controls");
        if (types != null) for (String k : types.keySet()) if ("TreeView".equals(types.getString(k))) return current.getControl(k);
        throw new IllegalArgumentException("no tree in " + current.getEntityId());
    }

    static void search(String text) {
        // The search goes to every plug-in that listens for search enter. Its source is the first
        // Search control among the view's controls, or the view itself when it has none.
        Control box = current.getControls().values().stream().filter(c -> c instanceof Search).findFirst().orElse(null);
        SearchEnterEvent e = new SearchEnterEvent(box == null ? current : box, text);
        for (AbstractFormPlugin p : current.getPlugins()) if (p instanceof SearchEnterListener) ((SearchEnterListener) p).search(e);
    }

    /** Answers the open confirm box of the current view (or of the last view that shows one). */
    static void answer(MessageBoxResult result) {
        // The current view answers first. Otherwise the session's views are tried from the last
        // listed back to the first, and the first that answers ends the search.
        if (current.answer(result)) return;
        List<IFormView> views = SessionManager.getCurrent().getViews();
        for (int i = views.size() - 1; i >= 0; i--) if (((FormView) views.get(i)).answer(result)) return;
        throw new IllegalStateException("no open confirm");
    }

    /** Closes the current child form with this return data (a list page returns the picked primary keys). */
    static void giveBack(Object data) {
        Object ret = data;
        // Only a list view turns a JSON array into selected rows, one row per primary key. Any
        // other view returns the data unchanged.
        if (current instanceof ListView && data instanceof JSONArray) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : (JSONArray) data) rows.add(new ListSelectedRow(pk));
            ret = rows;
        }
        // The data is handed back before the view closes, and act then makes the parent current.
        current.returnDataToParent(ret);
        current.close();
    }

    static void upload(String path, String key) {
        AttachmentPanel panel = null;
        // A given key is tried first. When it yields no panel, the last AttachmentPanel listed in
        // the metadata's controls is used.
        if (key != null) panel = current.getControl(key);
        JSONObject types = current.getMeta().getJSONObject("controls");
        if (panel == null && types != null) {
            for (String k : types.keySet()) if ("AttachmentPanel".equals(types.getString(k))) panel = current.getControl(k);
        }
        if (panel == null) throw new IllegalArgumentException("no attachment panel in " + current.getEntityId());
        File f = new File(path);
        String url;
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            // The file is stored in the temp file cache for 7200 seconds. Its full url goes into
            // the panel's attachment data with the name and size, as an upload from the client
            // would.
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(f.getName(), in, 7200);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
        Map<String, Object> att = new LinkedHashMap<>();
        att.put("name", f.getName());
        att.put("url", url);
        att.put("size", f.length());
        panel.getAttachmentData().add(att);
        // Every upload listener gets the event with the new url as its only url.
        for (UploadListener l : panel.getUploadListeners()) l.upload(new UploadEvent(panel, new Object[] {att.get("url")}));
    }

    /** Waits until the threads the run started are idle (pool workers waiting for a task, others ended), at most the given seconds. */
    static void waitTasks(int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        while (System.currentTimeMillis() < end) {
            // Eight spare slots leave room for threads started between activeCount and enumerate.
            // The recursive enumerate also counts threads in subgroups.
            Thread[] threads = new Thread[group.activeCount() + 8];
            int n = group.enumerate(threads, true);
            boolean busy = false;
            for (int i = 0; i < n && !busy; i++) {
                Thread t = threads[i];
                if (t == Thread.currentThread() || !t.isAlive()) continue;
                // A live thread counts as idle when a getTask frame is on its stack, as for a pool
                // worker waiting for its next task. The first busy thread ends the scan and the
                // wait goes on.
                busy = java.util.Arrays.stream(t.getStackTrace()).noneMatch(f -> "getTask".equals(f.getMethodName()));
            }
            // The check repeats every 100 ms until every other thread is idle or the time runs
            // out.
            if (!busy) return;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        System.out.println("  still busy after " + seconds + " s");
    }

    /** Everything the steps can change in the open views, as printable text by "<form>.<what>". */
    static Map<String, String> snapshot() {
        Map<String, String> m = new LinkedHashMap<>();
        Map<String, Integer> seen = new HashMap<>();
        for (IFormView iv : SessionManager.getCurrent().getViews()) {
            FormView v = (FormView) iv;
            // Views of the same form are numbered in session order: the first keeps the form id
            // and the second gets #2, as in hies_entry_tpl#2.
            int n = seen.merge(v.getEntityId(), 1, Integer::sum);
            String f = v.getEntityId() + (n > 1 ? "#" + n : "");
            // Field values and entry row counts are taken only for views with a data entity. The
            // main entity itself is skipped when counting entry rows.
            if (v.getModel() != null && v.getModel().getDataEntity() != null) {
                head(v).forEach((k, val) -> m.put(f + "." + k, val));
                MainEntityType t = v.getModel().getDataEntityType();
                if (t.getAllEntities() != null) {
                    for (String e : t.getAllEntities().keySet()) {
                        if (!e.equals(t.getName())) m.put(f + "." + e + ".rows", String.valueOf(v.getModel().getEntryRowCount(e)));
                    }
                }
            }
            v.visible.forEach((k, val) -> m.put(f + ".visible." + k, String.valueOf(val)));
            v.enabled.forEach((k, val) -> m.put(f + ".enable." + k, String.valueOf(val)));
            v.controlMetadata.forEach((k, val) -> m.put(f + ".meta." + k, String.valueOf(val)));
            controls(v).forEach((k, val) -> m.put(f + ".control." + k, val));
            // Page cache values are cut to 160 characters so a long value cannot flood the change
            // list.
            v.getPageCache().getAll().forEach((k, val) -> m.put(f + ".cache." + k, abbreviate(val)));
            // Messages and downloads are keyed by index, so each new one shows up as a new key.
            for (int i = 0; i < v.messages.size(); i++) m.put(f + ".message[" + i + "]", v.messages.get(i));
            for (int i = 0; i < v.downloads.size(); i++) m.put(f + ".download[" + i + "]", v.downloads.get(i));
            if (v.getTitle() != null) m.put(f + ".title", v.getTitle());
        }
        return m;
    }

    static Map<String, String> controls(FormView v) {
        Map<String, String> m = new LinkedHashMap<>();
        v.getControls().forEach((k, c) -> {
            // Controls whose describe text is empty are left out.
            String d = c.describe();
            if (!d.isEmpty()) m.put(k, d);
        });
        return m;
    }

    /**
     * A string longer than 160 characters keeps its first 157 and ends with three dots, 160 in
     * all. Null and shorter strings pass through unchanged.
     */
    static String abbreviate(String s) { return s == null || s.length() <= 160 ? s : s.substring(0, 157) + "..."; }

    static Map<String, String> head(FormView v) {
        Map<String, String> m = new LinkedHashMap<>();
        DynamicObject o = v.getModel().getDataEntity();
        // Only header properties with a value are listed. Entry collections are left to the row
        // counts and the entry print.
        for (IDataEntityProperty p : v.getModel().getDataEntityType().getProperties()) {
            Object val = o.get(p.getName());
            if (val != null && !(val instanceof DynamicObjectCollection)) m.put(p.getName(), text(val));
        }
        return m;
    }

    static List<Map<String, String>> rows(IDataModel model, String entry) {
        List<Map<String, String>> out = new ArrayList<>();
        EntityType t = model.getDataEntityType().getAllEntities().get(entry);
        // Each entry row becomes a map holding only its filled fields, in property order.
        for (DynamicObject row : model.getEntryEntity(entry)) {
            Map<String, String> m = new LinkedHashMap<>();
            for (IDataEntityProperty p : t.getProperties()) {
                Object val = row.get(p.getName());
                // A filled multi-select base data field prints the fbasedataid of each item
                // through text, joined by commas, for example A01,A02 for two items with those
                // numbers.
                if (p instanceof MulBasedataProp && val instanceof DynamicObjectCollection && !((DynamicObjectCollection) val).isEmpty()) {
                    m.put(p.getName(), ((DynamicObjectCollection) val).stream().map(r -> text(r.get("fbasedataid"))).collect(Collectors.joining(",")));
                } else if (val != null && !"".equals(val) && !(val instanceof DynamicObjectCollection)) m.put(p.getName(), text(val));
            }
            out.add(m);
        }
        return out;
    }

    static String text(Object val) {
        if (val instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) val;
            // A base data object prints as its number when its type has a number property with a
            // value, and otherwise as its primary key.
            Object number = d.getDynamicObjectType() != null && d.getDynamicObjectType().getProperty("number") != null ? d.get("number") : null;
            return number != null ? String.valueOf(number) : String.valueOf(d.getPkValue());
        }
        // Any other value prints as its string form, cut to 160 characters.
        return abbreviate(String.valueOf(val));
    }
}
