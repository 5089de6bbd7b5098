/*
 * Import plugin that appends a DemoEntryImportPlugin to the loaded user-plugin list and then calls
 * the interface default.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import kd.hrmp.hies.entry.common.plugin.impt.AfterLoadUserPluginEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

public class DemoDynamicEntryImportPlugin implements HREntryImportPlugin {

    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
        args.getUserPlugin().add(new DemoEntryImportPlugin());
        // Runs after the add, so the default hook sees the list with the new plugin included.
        HREntryImportPlugin.super.afterLoadUserPlugin(args);
    }
}
