/*
 * Loads import plugins, and parses the plugin name lists that both the import and export loaders
 * use. Names are collected in order from the page, then the template, then the entity's defaults;
 * the LinkedHashSet keeps the first position of a repeated name. Each name is instantiated and
 * only import plugins are kept. afterLoadUserPlugin then runs, and the list held by its arguments
 * is returned.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.business.DefaultEntryImportPluginService;

/**
 * 分录引入用户插件加载：页面插件、模板插件及实体需要的默认插件
 */
public class UserEntryImportPluginUtil {

    /**
     * 按顺序加载插件并触发 afterLoadUserPlugin，返回事件后的插件列表
     *
     * @param pagePlugins 页面传入的插件类名，逗号分隔
     * @param tplPlugins  模板的插件：类名逗号分隔，或模板保存的插件列表 JSON
     */
    public static List<HREntryImportPlugin> getHREntryImportPlugin(String pagePlugins, String tplPlugins,
                                                                   String extParam, Map<String, Object> customParams,
                                                                   String entityId, String entryKey, IFormView view,
                                                                   IDataModel model, String tplType) {
        Set<String> classNames = new LinkedHashSet<>();
        addClassNames(classNames, pagePlugins);
        addClassNames(classNames, tplPlugins);
        List<String> defaultPlugins = DefaultEntryImportPluginService.getDefaultPlugins(entityId);
        if (defaultPlugins != null) {
            classNames.addAll(defaultPlugins);
        }
        List<HREntryImportPlugin> plugins = new ArrayList<>();
        for (String className : classNames) {
            Object plugin = TypesContainer.createInstance(className);
            if (plugin instanceof HREntryImportPlugin) {
                plugins.add((HREntryImportPlugin) plugin);
            }
        }
        // 插件可在事件中追加插件，所以事件使用副本
        AfterLoadUserPluginEventArgs args = new AfterLoadUserPluginEventArgs(extParam, entityId, entryKey, view, tplType);
        args.setUserPlugin(new ArrayList<>(plugins));
        // Hooks run on the original list while the arguments hold the copy, so a plugin added
        // during the event is returned but not called for this event. Unlike the export loader,
        // this method stores the result on no context.
        HREntryImpPluginEngine.fireImptPluginEvent(plugins, "afterLoadUserPlugin", args);
        return args.getUserPlugin();
    }

    /**
     * 插件类名加入集合：逗号分隔的类名，或插件列表 JSON（className/ClassName，enabled/Enabled 为 false 的跳过）
     */
    public static void addClassNames(Set<String> classNames, String plugins) {
        if (StringUtils.isBlank(plugins)) {
            return;
        }
        // A value whose trimmed text starts with "[" is read as a JSON array of plugin objects.
        // Malformed JSON makes parseArray throw.
        if (plugins.trim().startsWith("[")) {
            for (JSONObject plugin : JSON.parseArray(plugins, JSONObject.class)) {
                // The lower-case key wins whenever it is present, even if its value is null. A
                // plugin is skipped only when enabled is explicitly false; a missing flag counts
                // as enabled. For example, [{"className":"a.P","enabled":false},{"ClassName":" b.Q
                // "}] adds only "b.Q".
                String className = plugin.containsKey("className") ? plugin.getString("className") : plugin.getString("ClassName");
                Boolean enabled = plugin.containsKey("enabled") ? plugin.getBoolean("enabled") : plugin.getBoolean("Enabled");
                if (StringUtils.isNotBlank(className) && !Boolean.FALSE.equals(enabled)) {
                    classNames.add(className.trim());
                }
            }
            return;
        }
        // Otherwise the text is split on commas, blank parts are skipped and each name is trimmed.
        // For example, "a.P, ,b.Q " gives "a.P" and "b.Q".
        for (String className : plugins.split(",")) {
            if (StringUtils.isNotBlank(className)) {
                classNames.add(className.trim());
            }
        }
    }
}
