/*
 * Event arguments for the point before validators are set up. They carry only the import context
 * and the shared fields.
 */
package kd.hrmp.hies.entry.common.plugin.impt;


import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 初始化校验器前事件参数
 */
public class BeforeInitValidatorEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    public BeforeInitValidatorEventArgs(EntryImportContext context) {
        super(context);
    }
}
