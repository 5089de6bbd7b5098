/*
 * Event argument raised after the export context is built. It starts with the context's set of
 * base-data fields that get a code-table sheet, and a plug-in may change that set.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.Set;

import kd.hrmp.hies.entry.core.init.EntryExportContext;

/**
 * 初始化引出上下文后事件参数：插件可指定需要码表页的基础资料字段
 */
public class AfterInitContextArgs extends EntryExportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    private Set<String> displayBdSheets;

    public AfterInitContextArgs(EntryExportContext exportContext) {
        super(exportContext);
        this.displayBdSheets = exportContext.getDisplayBdSheets();
    }

    public Set<String> getDisplayBdSheets() {
        return displayBdSheets;
    }

    /**
     * Replacing the set changes only this argument's reference, not the one the context was read
     * from.
     */
    public void setDisplayBdSheets(Set<String> displayBdSheets) {
        this.displayBdSheets = displayBdSheets;
    }
}
