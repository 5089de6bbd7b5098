/*
 * Event arguments for the point before a template is created. displayBdSheets names the base-data
 * sheets to show in the template and is null until set.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.Set;

import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 创建模板前事件参数
 */
public class BeforeCreateTemplateEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    // 模板中需要展示的基础资料页签
    private Set<String> displayBdSheets;

    public BeforeCreateTemplateEventArgs(EntryImportContext context) {
        super(context);
    }

    public Set<String> getDisplayBdSheets() {
        return displayBdSheets;
    }

    public void setDisplayBdSheets(Set<String> displayBdSheets) {
        this.displayBdSheets = displayBdSheets;
    }
}
