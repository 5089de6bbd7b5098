/*
 * Event arguments for the point before the template is checked. They carry only the import context
 * and the shared fields.
 */
package kd.hrmp.hies.entry.common.plugin.impt;


import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 模板校验前事件参数
 */
public class BeforeTemplateValidateEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    public BeforeTemplateValidateEventArgs(EntryImportContext context) {
        super(context);
    }
}
