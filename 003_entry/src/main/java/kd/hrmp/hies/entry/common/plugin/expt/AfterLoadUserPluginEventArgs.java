/*
 * Event argument raised after user plug-ins load. It exposes the plug-in list itself, so handlers
 * edit it in place because there is no setter; the list is transient.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.List;

import kd.hrmp.hies.entry.core.init.EntryExportContext;

/**
 * 用户插件加载后事件参数：插件可增删本次引出的插件
 */
public class AfterLoadUserPluginEventArgs extends EntryExportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    private transient List<HREntryExportPlugin> userPlugin;

    public AfterLoadUserPluginEventArgs(EntryExportContext exportContext, List<HREntryExportPlugin> userPlugin) {
        super(exportContext);
        this.userPlugin = userPlugin;
    }

    public List<HREntryExportPlugin> getUserPlugin() {
        return userPlugin;
    }
}
