/*
 * Export plugin that, after user plugins load, runs the interface default hook and then appends a
 * DemoEntryExportPlugin so it joins the export.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import kd.hrmp.hies.entry.common.plugin.expt.AfterLoadUserPluginEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;

public class DemoDynamicEntryExportPlugin implements HREntryExportPlugin {
    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
        HREntryExportPlugin.super.afterLoadUserPlugin(args);
        args.getUserPlugin().add(new DemoEntryExportPlugin());
    }
}
