/*
 * Runs the entry template form "hies_entry_tpl" against demo data. open builds the form from a key
 * and custom parameters. newTemplate opens an import template and sets entity demo_bill and entry
 * entryentity. page finds that entity's tab view through the tab page id cached by
 * TemplateFormCommonUtil, and imported lists the field numbers of tree rows flagged isimport. The
 * tests cover defaults, switching type and update keys, save checks with reload, a missing entity,
 * and the values returned by the plugin and style child forms.
 */
package kd.hrmp.hies.entry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.hrmp.hies.entry.common.util.TemplateFormCommonUtil;

/** The entry template form as the host runs it: open, user edits, operations, child form returns. */
class TemplateConfPluginTest {

    @BeforeAll
    static void load() {
        DataStore.loadFile("../examples/data/entry-form-demo.json");
    }

    /**
     * A null pkId opens a new, unsaved template.
     */
    static FormView open(Object pkId, Map<String, Object> params) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("hies_entry_tpl");
        p.setCustomParams(params);
        p.setPkId(pkId);
        FormView v = new FormView(p, null);
        v.open();
        return v;
    }

    static FormView newTemplate() {
        FormView v = open(null, Collections.singletonMap("isImport", "1"));
        v.getModel().setValue("entity", "demo_bill");
        // The entity is set first because the entry type choices depend on it: after it, the combo
        // offers entryentity and costentry.
        v.getModel().setValue("entrytype", "entryentity");
        return v;
    }

    static FormView page(FormView v) {
        // The tab view exists only after the entity has been set.
        return (FormView) v.getView(TemplateFormCommonUtil.getTabPageIdCache(v, "demo_bill").getTabPageId());
    }

    static List<String> imported(FormView v) {
        return v.getModel().getEntryEntity("tpltreeentryentity").stream().filter(r -> r.getBoolean("isimport"))
            .map(r -> r.getString("fieldnumber")).collect(Collectors.toList());
    }

    @Test
    void newTemplateGetsDefaultsAndTheEntryFieldTab() {
        FormView v = newTemplate();
        assertEquals("IMPT", v.getModel().getValue("tmpltype"));
        assertEquals("updateandnew", v.getModel().getValue("importtype"));
        // The demo entity's entry gives nine rows in the field tree.
        assertEquals(9, v.getModel().getEntryRowCount("tpltreeentryentity"));
        assertEquals(Arrays.asList("entryentity", "costentry"),
            ((ComboEdit) v.getControl("entrytype")).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        // A new import template imports only remark, and the tab's tree shows only remark as
        // checked.
        assertEquals(Collections.singletonList("remark"), imported(v));
        TreeView tree = page(v).getControl("treeviewap");
        assertEquals(Collections.singletonList("remark"), tree.getTreeState().getCheckedNodeIds());
    }

    @Test
    void switchingTypeAndUpdateKeysRefreshesTheTab() {
        FormView v = newTemplate();
        v.getModel().setValue("tmpltype", "EXPT");
        // Switching to EXPT keeps the nine tree rows.
        assertEquals(9, v.getModel().getEntryRowCount("tpltreeentryentity"));
        v.getModel().setValue("tmpltype", "IMPT");
        v.getModel().setValue("importtype", "update");
        // The update import type gives a three-line instruction text.
        assertEquals(3, ((String) v.getModel().getValue("instruction")).split("\n").length);
        // Update keys are comma-separated, and each key field becomes checked in the tab's tree.
        v.getModel().setValue("mainentityuniqueval", "remark,qty");
        TreeView tree = page(v).getControl("treeviewap");
        assertTrue(tree.getTreeState().getCheckedNodeIds().contains("qty"));
        v.getModel().setValue("mainentityuniqueval", "remark,bizdate");
        v.getModel().setValue("number", "tpl_t2");
        v.getModel().setValue("name", "更新模板");
        assertEquals(true, v.invokeOperation("save"), String.valueOf(v.messages));
        // Replacing qty with bizdate in the keys leaves remark and bizdate imported after the save
        // and a reopen by the stored key.
        assertEquals(Arrays.asList("remark", "bizdate"), imported(open(v.getModel().getDataEntity().getPkValue(), Collections.emptyMap())));
    }

    @Test
    void saveChecksThenStoresAndReopensTheTemplate() {
        FormView v = newTemplate();
        // A number that does not start with a letter is refused when saving.
        v.getModel().setValue("number", "模板01");
        v.getModel().setValue("name", "演示模板");
        assertEquals(false, v.invokeOperation("save"));
        assertTrue(v.messages.contains("error: 编码不合法，建议由字母开头，并与下划线、数字组合"));
        v.getModel().setValue("number", "tpl_t4");
        ((TreeView) page(v).getControl("treeviewap")).fireTreeNodeCheck("remark", false);
        assertEquals(false, v.invokeOperation("save"));
        assertTrue(v.messages.contains("error: 单据体至少配置一个引入字段。"));
        ((TreeView) page(v).getControl("treeviewap")).fireTreeNodeCheck("qty", true);
        assertEquals(true, v.invokeOperation("save"));
        // The saved record can be read back from DataStore under the form's key.
        DynamicObject stored = DataStore.get("hies_entry_tpl", v.getModel().getDataEntity().getPkValue());
        assertEquals("tpl_t4", stored.getString("number"));
        FormView reopened = open(stored.getPkValue(), Collections.emptyMap());
        assertEquals(Collections.singletonList("qty"), imported(reopened));
        TreeView tree = page(reopened).getControl("treeviewap");
        assertEquals(Collections.singletonList("qty"), tree.getTreeState().getCheckedNodeIds());
    }

    @Test
    void savingWithoutAnEntityIsRefusedWithAMessage() {
        FormView v = open(null, Collections.singletonMap("isImport", "1"));
        v.getModel().setValue("number", "tpl_none");
        v.getModel().setValue("name", "无实体");
        assertEquals(false, v.invokeOperation("save"));
        assertTrue(v.messages.contains("error: 请选择实体"), String.valueOf(v.messages));
    }

    @Test
    void scopePluginsAndStyleReturns() {
        FormView v = newTemplate();
        // allocationpolicy "1" needs a usage scope, so save_btnok is refused without one.
        v.getModel().setValue("allocationpolicy", "1");
        assertEquals(false, v.invokeOperation("save_btnok"));
        assertTrue(v.messages.contains("error: 模板使用范围不能为空"));
        v.click("plugin");
        // The newest view with form id hies_plugins is the plug-in form just opened by the click.
        FormView plugins = (FormView) kd.bos.mvc.SessionManager.getCurrent().getViews().stream()
            .filter(x -> "hies_plugins".equals(x.getFormShowParameter().getFormId())).reduce((a, b) -> b).get();
        plugins.returnDataToParent(JSONObject.parseObject("{\"value\":[{\"number\":\"p.Demo\"}]}"));
        plugins.close();
        // The returned value list is stored in the plugin field as its JSON array text.
        assertEquals("[{\"number\":\"p.Demo\"}]", v.getModel().getValue("plugin"));
        ((TreeView) page(v).getControl("treeviewap")).fireTreeNodeCheck("qty", true);
        v.itemClick("btn_configcss", "toobar_field");
        FormView style = (FormView) kd.bos.mvc.SessionManager.getCurrent().getViews().stream()
            .filter(x -> "hies_tplfieldstyleconf".equals(x.getFormShowParameter().getFormId())).reduce((a, b) -> b).get();
        // fieldorder is keyed by entity and holds a JSON array string; the imported fields follow
        // that order.
        style.returnDataToParent(JSONObject.parseObject("{\"fieldstyle\":{},\"fieldmerge\":{},\"fieldorder\":{\"demo_bill\":\"[\\\"qty\\\",\\\"remark\\\"]\"}}"));
        style.close();
        assertEquals(java.util.Arrays.asList("qty", "remark"), imported(v));
        // Closing the child form leaves the template form open.
        assertFalse(v.isClosed());
    }
}
