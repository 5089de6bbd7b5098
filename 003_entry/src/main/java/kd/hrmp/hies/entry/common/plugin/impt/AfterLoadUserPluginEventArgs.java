/*
 * Event arguments for the point after import plugins are loaded. They are built from plain values,
 * so no import context is attached. The plugin list is null until setUserPlugin is called; the
 * loader sets a copy before firing.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * 加载用户插件后事件参数
 */
public class AfterLoadUserPluginEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    // 已加载的用户插件，可增删
    private List<HREntryImportPlugin> userPlugin;

    public AfterLoadUserPluginEventArgs(String extParams, String entityId, String entryKey, IFormView formView,
                                        String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    public List<HREntryImportPlugin> getUserPlugin() {
        return userPlugin;
    }

    public void setUserPlugin(List<HREntryImportPlugin> userPlugin) {
        this.userPlugin = userPlugin;
    }
}
