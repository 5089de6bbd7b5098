/*
 * Reads back, after data is back-filled to the form, the page-cache entry that
 * AfterTemplateValidatePlugin stored on the same view.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

/**
 * 该插件与AfterTemplateValidatePlugin相配合使用
 */
public class AfterBackFillDataEventPlugin implements HREntryImportPlugin {

    @Override
    public void afterBackFillData(AfterBackFillDataEventArgs args) {
        // The key must match the one written after template validation; the value read here is not
        // used further.
        args.getFormView().getPageCache().get("xxxx");
    }

}
