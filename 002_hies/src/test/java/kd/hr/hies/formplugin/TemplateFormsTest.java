/*
 * Drives the template configuration forms as the template form would: it opens a template in edit
 * status, adds the entity's field tree tab or the default value dialog as child views, fires user
 * events on them, and then checks the child's rows and messages and the template's own tree entry
 * rows. Every test reloads the same data file, so each one starts from the same template. The
 * tests show how ticking nodes, searching, editing grid rows and closing dialogs feed their
 * results back to the parent form.
 */
package kd.hr.hies.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.util.EntityTreeServiceHelper;
import kd.hr.hies.common.util.TemplateFormCommonUtil;

/** The field tree form and the default value dialog, opened in the form stand-in as the template form would. */
class TemplateFormsTest {

    private FormView tpl;

    @BeforeEach
    void load() {
        // Reloading before each test throws away any rows an earlier test added to the template.
        DataStore.loadFile("../examples/data/hies-tpl.json");
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("hies_diaetplconf");
        p.setPkId(1L);
        p.setStatus(OperationStatus.EDIT);
        tpl = new FormView(p, null);
        tpl.open();
    }

    /** The template form's part: the field tree in a tab, with the entity's template rows. */
    private FormView tab(OperationStatus status) {
        Map<String, java.util.LinkedHashMap<String, Object>> dataMap = new java.util.LinkedHashMap<>();
        // Merges the per-entity maps built from the template's tree entry rows into one map, which
        // the tab uses to know which fields the template already holds.
        EntityTreeServiceHelper.getnEntityMap(tpl.getModel().getEntryEntity("tpltreeentryentity")).values().forEach(dataMap::putAll);
        TemplateFormCommonUtil.addTabPage(tpl, new CustomTabPage("demo_contract", "Demo contract"), "demo_contract", "demo_contract",
                true, false, true, false, true, true, "number", dataMap, status);
        // addTabPage opens the tab as a new view, so the newest view with that form id is the tab
        // just created.
        return (FormView) last("hies_tplfieldconf_new");
    }

    private static IFormView last(String formId) {
        List<IFormView> views = SessionManager.getCurrent().getViews().stream()
                .filter(v -> v.getFormShowParameter().getFormId().equals(formId)).collect(Collectors.toList());
        // Taking the last match lets tests that open the same form twice work on the latest view;
        // no match throws IndexOutOfBoundsException.
        return views.get(views.size() - 1);
    }

    private static TreeView tree(IFormView view) {
        return view.getControl("treeviewap");
    }

    private static List<String> fields(IFormView view, String entry) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString("fieldnumber")).collect(Collectors.toList());
    }

    private DynamicObject parentRow(String field) {
        // Throws NoSuchElementException if the template has no row for that field, which fails the
        // test.
        return tpl.getModel().getEntryEntity("tpltreeentryentity").stream().filter(r -> field.equals(r.getString("fieldnumber"))).findFirst().get();
    }

    @Test
    void treeShowsTheTemplateFieldsAndLocksKeys() {
        FormView child = tab(OperationStatus.EDIT);
        // Fields already in the template start ticked, and the untouched remark field does not.
        List<String> checked = tree(child).getTreeState().getCheckedNodeIds();
        assertTrue(checked.containsAll(java.util.Arrays.asList("number", "name", "org", "price", "amount", "product", "qty")));
        assertFalse(checked.contains("remark"));
        assertTrue(tree(child).findNode("number").isDisabled(), "unique key locked");
        assertTrue(tree(child).findNode("price").isDisabled(), "field of a formula default locked");
        assertFalse(fields(child, "treeentryentity").contains("remark"));
        // Fields that cannot be imported are not added to the tree at all, rather than added and
        // disabled.
        assertFalse(tree(child).findNode("modifier") != null, "a field that cannot be imported is not offered");

        FormView viewOnly = tab(OperationStatus.VIEW);
        // In view status even an optional field such as remark is disabled, so nothing can be
        // ticked.
        assertTrue(tree(viewOnly).findNode("remark").isDisabled());
    }

    @Test
    void searchHitNoHitAndEmpty() {
        FormView child = tab(OperationStatus.EDIT);
        EntityTreeListPlugin plugin = (EntityTreeListPlugin) child.getPlugins().get(0);
        // The search for "price" keeps nodes whose key contains the text, such as unitprice, and
        // hides everything else.
        plugin.search(new SearchEnterEvent(child, "price"));
        assertTrue(tree(child).findNode("unitprice") != null);
        assertNull(tree(child).findNode("remark"));
        plugin.search(new SearchEnterEvent(child, "nosuchfield"));
        // A search with no hits shows a message and keeps the filtered tree instead of restoring
        // it.
        assertTrue(child.messages.get(0).contains("没有找到搜索项"));
        assertNull(tree(child).findNode("remark"));
        // An empty search text restores the full tree.
        plugin.search(new SearchEnterEvent(child, ""));
        assertTrue(tree(child).findNode("remark") != null);
    }

    @Test
    void searchOfAnExportTemplateKeepsExportFields() {
        Map<String, java.util.LinkedHashMap<String, Object>> dataMap = new java.util.LinkedHashMap<>();
        // Here the first flag is false and dataMap is empty, unlike in tab; with that, fields such
        // as modifier are offered.
        TemplateFormCommonUtil.addTabPage(tpl, new CustomTabPage("demo_contract", "Demo contract"), "demo_contract", "demo_contract",
                false, false, true, false, true, true, "number", dataMap, OperationStatus.EDIT);
        FormView child = (FormView) last("hies_tplfieldconf_new");
        EntityTreeListPlugin plugin = (EntityTreeListPlugin) child.getPlugins().get(0);
        plugin.search(new SearchEnterEvent(child, "modifier"));
        assertTrue(tree(child).findNode("modifier") != null);
        assertNull(tree(child).findNode("remark"));
        plugin.search(new SearchEnterEvent(child, ""));
        assertTrue(tree(child).findNode("modifier") != null, "a field only an export offers stays offered");
    }

    @Test
    void tickFieldItemClassAndRoot() {
        FormView child = tab(OperationStatus.EDIT);
        tree(child).fireTreeNodeCheck("remark", true);
        assertTrue(fields(child, "treeentryentity").contains("remark"));
        // Ticking a node updates both the child grid and the template's own tree entry row.
        assertTrue(parentRow("remark").getBoolean("ischecked"));
        tree(child).fireTreeNodeCheck("remark", false);
        assertFalse(fields(child, "treeentryentity").contains("remark"));
        // Unticking removes the grid row and also clears isimport on the template row.
        assertFalse(parentRow("remark").getBoolean("isimport"));

        tree(child).fireTreeNodeCheck("item", true);
        // Ticking the item-class field also brings in its type field, locked so the two cannot be
        // separated.
        assertTrue(fields(child, "treeentryentity").contains("itemtype"), "the type field comes with the item-class field");
        assertTrue(tree(child).findNode("itemtype").isDisabled());

        tree(child).fireTreeNodeCheck("1010", true);
        // Ticking node 1010 adds every field listed under it in a single step.
        assertTrue(fields(child, "treeentryentity").containsAll(java.util.Arrays.asList("remark", "description", "unitprice")));
    }

    @Test
    void tickedFieldKeepsItsRowWhenTheTreeIsRebuilt() {
        FormView child = tab(OperationStatus.EDIT);
        tree(child).fireTreeNodeCheck("remark", true);
        ((EntityTreeListPlugin) child.getPlugins().get(0)).search(new SearchEnterEvent(child, ""));
        assertTrue(fields(child, "treeentryentity").contains("remark"));
    }

    @Test
    void backEndDefaultYesAndNo() {
        FormView child = tab(OperationStatus.EDIT);
        // Two default-value rows are created first, so ticking remark runs into an existing
        // back-end default.
        child.getModel().setValue("deffieldnumber", "remark", child.getModel().createNewEntryRow("cusfieldentryentity"));
        child.getModel().setValue("deffieldnumber", "description", child.getModel().createNewEntryRow("cusfieldentryentity"));
        tree(child).fireTreeNodeCheck("remark", true);
        assertTrue(child.messages.get(0).startsWith("confirm:"));
        // Until the confirm box is answered, the field is not added.
        assertFalse(fields(child, "treeentryentity").contains("remark"));
        child.answer(MessageBoxResult.Yes);
        assertTrue(fields(child, "treeentryentity").contains("remark"));
        assertEquals("", parentRow("remark").getString("defvalprop"));
        // Answering Yes clears the template's default for remark and deletes its default row,
        // leaving only the description row.
        assertEquals(1, child.getModel().getEntryRowCount("cusfieldentryentity"));

        tree(child).fireTreeNodeCheck("description", true);
        child.answer(MessageBoxResult.No);
        // Answering No leaves the node unticked.
        assertFalse(tree(child).getTreeState().getCheckedNodeIds().contains("description"));
    }

    @Test
    void customFieldAndRefusedDelete() {
        FormView child = tab(OperationStatus.EDIT);
        EntryGrid grid = child.getControl("treeentryentity");
        grid.selectRows(4);
        child.invokeOperation("new");
        // With row 4 selected, "new" inserts the custom field row at index 5.
        assertTrue(child.getModel().getEntryRowEntity("treeentryentity", 5).getBoolean("iscusfield"));
        child.getModel().setValue("fieldnumber", "extcode", 5);
        DynamicObject custom = tpl.getModel().getEntryEntity("tpltreeentryentity").stream().filter(r -> r.getBoolean("iscusfield")).findFirst().get();
        // The number typed into the grid is written through to the template's custom field row.
        assertEquals("extcode", custom.getString("fieldnumber"));

        grid.selectRows(1);
        child.invokeOperation("delete");
        assertTrue(child.messages.get(0).contains("不可删除"));
        // Deleting row 1 is refused with a message, and the unique key field stays.
        assertTrue(fields(child, "treeentryentity").contains("number"));
    }

    @Test
    void sheetFieldsOfABaseDataField() {
        FormView child = tab(OperationStatus.EDIT);
        ((EntryGrid) child.getControl("treeentryentity")).selectRows(3);
        child.click("sheetbdfieldnames");
        IFormView sheet = last("hies_bdsheetfieldconf");
        List<?> pages = (List<?>) sheet.getFormShowParameter().getCustomParam("customTabPages");
        // The sheet dialog for a base data field opens with a tab for the bos_org entity.
        assertTrue(com.alibaba.fastjson.JSON.toJSONString(pages).contains("\"tabPageKey\":\"bos_org\""));
        Map<String, Object> ret = new HashMap<>();
        ret.put("selectfieldname", "Number,Name");
        ret.put("selectfieldvalue", "number,name");
        sheet.returnDataToParent(ret);
        sheet.close();
        // The selectfieldvalue returned by the sheet is stored in sheetbdfields of the selected
        // row, while the display names are not stored there.
        assertEquals("number,name", child.getModel().getValue("sheetbdfields", 3));
    }

    /** Opens the dialog modal from the template form; the returned map lands in result. */
    private FormView dialog(String field, String defVal, Map<String, Object> result) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hies_fielddefaultval");
        p.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>();
        params.put("childentity", "demo_contract");
        params.put("fieldnumber", field);
        params.put("defvalprop", defVal);
        // checkedNode lists the fields a formula may refer to, as a JSON array of ids.
        params.put("checkedNode", "[{\"id\":\"price\"},{\"id\":\"amount\"},{\"id\":\"unitprice\"},{\"id\":\"isurgent\"}]");
        p.setCustomParams(params);
        p.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            @SuppressWarnings("unchecked")
            public void closedCallBack(ClosedCallBackEvent e) {
                // A dialog closed without return data leaves result empty, so the asserts below
                // fail instead of hitting a null.
                if (e.getReturnData() != null) {
                    result.putAll((Map<String, Object>) e.getReturnData());
                }
            }
        }, "defval"));
        tpl.showForm(p);
        return (FormView) last("hies_fielddefaultval");
    }

    @Test
    void fixedDefaultOfADate() {
        Map<String, Object> result = new HashMap<>();
        FormView dlg = dialog("signdate", "1767225600000", result);
        // The default value given in milliseconds is shown as a Date in the field with the same
        // name.
        assertEquals(new Date(1767225600000L), dlg.getModel().getValue("signdate"));
        dlg.click("btnok");
        // Type "1" marks a fixed value; the Date object itself is returned, not the text it came
        // from.
        assertEquals("1", result.get("type"));
        assertEquals(new Date(1767225600000L), result.get("defvalprop"));
    }

    @Test
    void formulaParsedCheckedAndReturned() {
        Map<String, Object> result = new HashMap<>();
        FormView dlg = dialog("amount", "", result);
        // Choosing option "2" switches to a formula and opens the function template view, where
        // the formula is typed.
        dlg.getModel().setValue("radiogroupfield", "2");
        IFormView functions = last("hies_functiontemplate");
        functions.getModel().setValue("displayfunctiontext", "entryentity.unitprice * 2");
        dlg.click("btnok");
        // A formula that reads an entry field is refused when the target is a header field.
        assertTrue(dlg.messages.get(0).contains("单据体字段不允许给单头字段赋值"));
        functions.getModel().setValue("displayfunctiontext", "price *");
        dlg.click("btnok");
        // A formula that cannot be parsed adds a second message and returns nothing.
        assertEquals(2, dlg.messages.size());
        functions.getModel().setValue("displayfunctiontext", "price * 2");
        dlg.click("btnok");
        // Once the formula passes, type "2" comes back together with the formula text exactly as
        // typed.
        assertEquals("2", result.get("type"));
        assertEquals("price * 2", result.get("defvalprop"));
    }

    @Test
    void formulaOfABooleanFromABooleanField() {
        Map<String, Object> result = new HashMap<>();
        FormView dlg = dialog("isurgent", "", result);
        dlg.getModel().setValue("radiogroupfield", "2");
        last("hies_functiontemplate").getModel().setValue("displayfunctiontext", "isurgent");
        dlg.click("btnok");
        // Passing the dialog's messages as the assert message shows why the check failed, if it
        // does.
        assertEquals("2", result.get("type"), String.valueOf(dlg.messages));
    }

    @Test
    void onlyAPureUpdateImportIsAnUpdate() {
        assertTrue(OprCategory.isUpdate("update"));
        // Only the exact text "update" counts; "updateandnew" and null both give false.
        assertFalse(OprCategory.isUpdate("updateandnew"));
        assertFalse(OprCategory.isUpdate(null));
    }
}
