/*
 * Adds the template-export demo plugin to the export's plugins at run time, once the user plugins
 * have loaded.
 */
package kd.hr.expt.formplugin.plugindemo;

import kd.hr.expt.common.plugin.AfterLoadUserPluginEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 动态加载基于excel模板导出插件示例
 */
public class DemoDynamicExportByTplPlugin extends HRDataBaseList implements HRExportPlugin {


    /**
     * 用户插件加载完成后，追加模板导出插件
     */
    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
        HRExportPlugin.super.afterLoadUserPlugin(args);
        // A new DemoExportByTplPlugin instance is added to the plugin list held by the event args,
        // so its handlers take part in the later export events.
        args.getUserPlugin().add(new DemoExportByTplPlugin());
    }
}
