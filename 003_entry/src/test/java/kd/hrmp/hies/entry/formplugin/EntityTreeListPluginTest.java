/*
 * Drives the entry field tree page opened from a template form and checks that its actions show up
 * in the template's tpltreeentryentity rows. The actions covered are tree checks, searches, custom
 * fields added and deleted, and confirm answers. Fixtures come from TemplateConfPluginTest: load
 * once, then newTemplate or open, then page for the tree tab.
 */
package kd.hrmp.hies.entry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;

/** The entry field tree page in its tab, driven by tree checks, searches, grid operations and confirms. */
class EntityTreeListPluginTest {

    @BeforeAll
    static void load() {
        // Demo data is loaded once for all tests through TemplateConfPluginTest.
        TemplateConfPluginTest.load();
    }

    static DynamicObject tplRow(FormView v, String field) {
        // The first template row with the given field number, or null when none exists.
        return v.getModel().getEntryEntity("tpltreeentryentity").stream()
            .filter(r -> field.equals(r.getString("fieldnumber"))).findFirst().orElse(null);
    }

    @Test
    void checksSearchesAndCustomFieldsFollowTheTemplateRows() {
        FormView v = TemplateConfPluginTest.newTemplate();
        FormView page = TemplateConfPluginTest.page(v);
        TreeView tree = page.getControl("treeviewap");
        tree.fireTreeNodeCheck("qty", true);
        assertTrue(tplRow(v, "qty").getBoolean("isimport"));
        // Checking qty leaves the page grid with four rows.
        assertEquals(4, page.getModel().getEntryRowCount("treeentryentity"));
        // Checking the itemobj node is expected to flag the itemtype row in the template.
        tree.fireTreeNodeCheck("itemobj", true);
        assertTrue(tplRow(v, "itemtype").getBoolean("isimport"));
        // a search keeps the checked rows in the grid
        ((EntityTreeListPlugin) page.getPlugins().get(0)).search(new kd.bos.form.control.events.SearchEnterEvent(page, "数"));
        assertEquals(6, page.getModel().getEntryRowCount("treeentryentity"));
        // Unchecking clears the template row's import flag again.
        tree.fireTreeNodeCheck("qty", false);
        assertEquals(false, tplRow(v, "qty").getBoolean("isimport"));
        // a custom field after the selected row, in the page and in the template
        ((EntryGrid) page.getControl("treeentryentity")).selectRows(2);
        page.invokeOperation("new");
        DynamicObject custom = page.getModel().getEntryRowEntity("treeentryentity", 3);
        assertTrue(custom.getBoolean("iscusfield"));
        // Naming the custom field creates its template row, linked through the same cusfieldid.
        page.getModel().setValue("fieldnumber", "cus_a", 3);
        assertEquals(custom.getLong("cusfieldid"), tplRow(v, "cus_a").getLong("cusfieldid"));
        ((EntryGrid) page.getControl("treeentryentity")).selectRows(3);
        // Deleting the custom row removes its template row as well.
        page.invokeOperation("delete");
        assertEquals(null, tplRow(v, "cus_a"));
    }

    @Test
    void deletingATypeFieldWithACheckedItemClassFieldIsRefused() {
        FormView v = TemplateConfPluginTest.newTemplate();
        FormView page = TemplateConfPluginTest.page(v);
        ((TreeView) page.getControl("treeviewap")).fireTreeNodeCheck("itemobj", true);
        // The grid index of the itemtype row; indexOf gives -1 if it were missing.
        int typeRow = page.getModel().getEntryEntity("treeentryentity").stream()
            .map(r -> r.getString("fieldnumber")).collect(java.util.stream.Collectors.toList()).indexOf("itemtype");
        ((EntryGrid) page.getControl("treeentryentity")).selectRows(typeRow);
        page.invokeOperation("delete");
        // The refusal message names the field in brackets, and the template row stays imported.
        assertTrue(page.messages.get(page.messages.size() - 1).contains("【itemtype】"));
        assertTrue(tplRow(v, "itemtype").getBoolean("isimport"));
    }

    @Test
    void checkingAFieldWithABackEndDefaultAsksFirst() {
        // Template 900 from the demo data starts with one custom field entry.
        FormView v = TemplateConfPluginTest.open(900L, Collections.emptyMap());
        FormView page = TemplateConfPluginTest.page(v);
        assertEquals(1, page.getModel().getEntryRowCount("cusfieldentryentity"));
        ((TreeView) page.getControl("treeviewap")).fireTreeNodeCheck("level", true);
        // Answering Yes imports level, empties its default value and removes the custom field
        // entry.
        page.answer(MessageBoxResult.Yes);
        assertTrue(tplRow(v, "level").getBoolean("isimport"));
        assertEquals("", tplRow(v, "level").getString("defvalprop"));
        assertEquals(0, page.getModel().getEntryRowCount("cusfieldentryentity"));
    }

    @Test
    void checkingTheEntryNodeTicksItsFieldsAndAsksOnlyForTheDefaultField() {
        FormView v = TemplateConfPluginTest.open(900L, Collections.emptyMap());
        FormView page = TemplateConfPluginTest.page(v);
        TreeView tree = page.getControl("treeviewap");
        // Unchecking the entry node must raise no confirm; the message list is shown if it does.
        tree.fireTreeNodeCheck("entryentity", false);
        assertTrue(page.confirms.isEmpty(), String.valueOf(page.messages));
        tree.fireTreeNodeCheck("entryentity", true);
        assertTrue(tplRow(v, "bizdate").getBoolean("isimport"));
        // Checking the entry node ticks plain fields at once, but level waits for the confirm
        // answer.
        assertEquals(false, tplRow(v, "level").getBoolean("isimport"));
        page.answer(MessageBoxResult.Yes);
        assertTrue(tplRow(v, "level").getBoolean("isimport"));
    }

    @Test
    void selectAllTicksEveryField() {
        FormView v = TemplateConfPluginTest.newTemplate();
        ((TreeView) TemplateConfPluginTest.page(v).getControl("treeviewap")).fireTreeNodeCheck("1010", true);
        assertTrue(tplRow(v, "bizdate").getBoolean("isimport"));
        assertTrue(tplRow(v, "material").getBoolean("isimport"));
    }

    @Test
    void searchingAnExportTemplateKeepsTheExportFields() {
        com.alibaba.fastjson.JSONObject bizdate = kd.bos.metadata.dao.MetadataDao.getMeta("demo_bill").getJSONObject("entries")
            .getJSONObject("entryentity").getJSONObject("fields").getJSONObject("bizdate");
        // The shared metadata is changed for this test only; the finally block removes the flag so
        // other tests see it unchanged.
        bizdate.put("importable", false);
        try {
            // isImport "0" opens an export template with no id.
            FormView v = TemplateConfPluginTest.open(null, Collections.singletonMap("isImport", "0"));
            v.getModel().setValue("entity", "demo_bill");
            v.getModel().setValue("entrytype", "entryentity");
            FormView page = TemplateConfPluginTest.page(v);
            ((EntityTreeListPlugin) page.getPlugins().get(0)).search(new kd.bos.form.control.events.SearchEnterEvent(page, ""));
            assertTrue(((TreeView) page.getControl("treeviewap")).findNode("bizdate") != null, "a field only an export offers stays offered");
        } finally {
            bizdate.remove("importable");
        }
    }
}
