/*
 * Writes a fixed value into the form view's page cache after template validation, so
 * AfterBackFillDataEventPlugin can read it during back-fill.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import kd.hrmp.hies.entry.common.plugin.impt.AfterTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

/**
 * 该插件与AfterBackFillDataEventPlugin相配合使用
 */
public class AfterTemplateValidatePlugin implements HREntryImportPlugin {

    @Override
    public void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
        // Same key that the back-fill plugin reads.
        args.getFormView().getPageCache().put("xxxx", "111");
        args.getEntryFields();
    }

}
