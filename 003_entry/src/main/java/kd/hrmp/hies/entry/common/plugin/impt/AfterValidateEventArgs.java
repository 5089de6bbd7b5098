/*
 * Event arguments for the point after imported data is validated. They carry only the import
 * context and the shared fields.
 */
package kd.hrmp.hies.entry.common.plugin.impt;


import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 数据校验后事件参数
 */
public class AfterValidateEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    public AfterValidateEventArgs(EntryImportContext context) {
        super(context);
    }
}
