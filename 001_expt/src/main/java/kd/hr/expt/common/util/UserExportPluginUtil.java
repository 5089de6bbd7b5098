/*
 * Assembles the export plug-ins for one task. Class names from the operation and template
 * settings, plus per-entity defaults, are instantiated; ready-made list plug-ins are appended;
 * then every plug-in receives afterLoadUserPlugin and may change the final list. A LinkedHashSet
 * keeps first-seen order and drops repeated class names, but the list plug-in objects are appended
 * without that check.
 */
package kd.hr.expt.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.hr.expt.business.DefaultExportPluginService;
import kd.hr.expt.common.plugin.AfterLoadUserPluginEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.common.plugin.UserExportPluginEngine;

/**
 * 引出用户插件加载：操作插件、模板插件、列表插件及默认插件
 */
public class UserExportPluginUtil {

    /**
     * 列表插件：按类名创建，非引出插件的类名跳过
     */
    public static List<HRExportPlugin> getListPlugin(List<String> listPlugins) {
        List<HRExportPlugin> plugins = new ArrayList<>();
        if (listPlugins == null) {
            return plugins;
        }
        for (String className : listPlugins) {
            if (StringUtils.isBlank(className)) {
                continue;
            }
            // Names are trimmed before creation; created objects that are not HRExportPlugin are
            // dropped without error.
            Object plugin = TypesContainer.createInstance(className.trim());
            if (plugin instanceof HRExportPlugin) {
                plugins.add((HRExportPlugin) plugin);
            }
        }
        return plugins;
    }

    /**
     * 按顺序加载操作插件、模板插件、列表插件及实体需要的默认插件，然后触发 afterLoadUserPlugin
     *
     * @param opPlugins  操作插件类名，逗号分隔
     * @param tplPlugins 模板插件类名，逗号分隔
     */
    public static List<HRExportPlugin> getHRExportPlugin(String opPlugins, String tplPlugins, List<HRExportPlugin> listPlugins,
                                                         String extParam, ConcurrentHashMap<String, Object> customParams,
                                                         List<String> entities) {
        Set<String> classNames = new LinkedHashSet<>();
        addClassNames(classNames, opPlugins);
        addClassNames(classNames, tplPlugins);
        // Defaults come after the configured names, so a class already named in the op or tpl
        // settings keeps its earlier position and is not added twice.
        List<String> defaultPlugins = DefaultExportPluginService.getDefaultPlugins(entities);
        if (defaultPlugins != null) {
            classNames.addAll(defaultPlugins);
        }
        List<HRExportPlugin> plugins = getListPlugin(new ArrayList<>(classNames));
        if (listPlugins != null) {
            plugins.addAll(listPlugins);
        }
        // 插件可在事件中追加插件，所以事件使用副本
        AfterLoadUserPluginEventArgs args = new AfterLoadUserPluginEventArgs(new ArrayList<>(plugins), extParam);
        UserExportPluginEngine.fireUserPluginEvent(plugins, "afterLoadUserPlugin", args);
        // The returned list is whatever the event args hold after all plug-ins ran, not the local
        // list passed to fireUserPluginEvent.
        return args.getUserPlugin();
    }

    private static void addClassNames(Set<String> classNames, String plugins) {
        if (StringUtils.isBlank(plugins)) {
            return;
        }
        // For "A, B,,A" this adds A and B once each: " B" is trimmed, the blank is skipped and the
        // repeated A is ignored by the set.
        for (String className : StringUtils.split(plugins, ",")) {
            if (StringUtils.isNotBlank(className)) {
                classNames.add(className.trim());
            }
        }
    }
}
