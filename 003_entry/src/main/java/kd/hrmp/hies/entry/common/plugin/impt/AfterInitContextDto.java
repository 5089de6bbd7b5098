/*
 * Transfer object for the step after context setup. It adds nothing to the import base arguments
 * and only passes the context along.
 */
package kd.hrmp.hies.entry.common.plugin.impt;


import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 引入上下文初始化后事件的传递对象
 */
public class AfterInitContextDto extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    public AfterInitContextDto(EntryImportContext context) {
        super(context);
    }
}
