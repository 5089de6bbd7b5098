/*
 * Event arguments for the point after imported data is written back. They carry only the import
 * context and the shared fields.
 */
package kd.hrmp.hies.entry.common.plugin.impt;


import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 数据回填后事件参数
 */
public class AfterBackFillDataEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    public AfterBackFillDataEventArgs(EntryImportContext context) {
        super(context);
    }
}
