/*
 * Builds the ordered list of export plugins for one export and records it on the export context.
 * Class names are taken first from the page, then from the template, then from the entity's
 * default plugins. The LinkedHashSet drops repeats and keeps first-seen order: page "a.P,b.Q" with
 * template "b.Q,c.R" gives a.P, b.Q, c.R. Objects that are not export plugins are dropped.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.hrmp.hies.entry.business.DefaultEntryExportPluginService;
import kd.hrmp.hies.entry.common.plugin.impt.UserEntryImportPluginUtil;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

/**
 * 分录引出用户插件加载：页面插件、模板插件及实体需要的默认插件
 */
public class UserEntryExportPluginUtil {

    /**
     * 按顺序加载插件并触发 afterLoadUserPlugin，结果放入上下文并返回
     *
     * @param exportPlugin    页面传入的插件类名，逗号分隔
     * @param templatePlugins 模板的插件：类名逗号分隔，或模板保存的插件列表 JSON
     */
    public static List<HREntryExportPlugin> getHREntryExportPlugin(String exportPlugin, String templatePlugins, EntryExportContext exportContext) {
        Set<String> classNames = new LinkedHashSet<>();
        UserEntryImportPluginUtil.addClassNames(classNames, exportPlugin);
        UserEntryImportPluginUtil.addClassNames(classNames, templatePlugins);
        List<String> defaultPlugins = DefaultEntryExportPluginService.getDefaultPlugins(exportContext.getEntityId());
        if (defaultPlugins != null) {
            classNames.addAll(defaultPlugins);
        }
        List<HREntryExportPlugin> plugins = new ArrayList<>();
        for (String className : classNames) {
            Object plugin = TypesContainer.createInstance(className);
            if (plugin instanceof HREntryExportPlugin) {
                plugins.add((HREntryExportPlugin) plugin);
            }
        }
        // 插件可在事件中追加插件，所以事件使用副本
        AfterLoadUserPluginEventArgs args = new AfterLoadUserPluginEventArgs(exportContext, new ArrayList<>(plugins));
        // The hooks run on the original list, so a plugin added to the copy during the event is
        // not itself called for afterLoadUserPlugin. Whatever list the arguments hold afterwards
        // is stored and returned.
        UserEntryExportPluginEngine.fireUserPluginEvent(plugins, "afterLoadUserPlugin", args);
        exportContext.setUserPluginInstances(args.getUserPlugin());
        return args.getUserPlugin();
    }
}
