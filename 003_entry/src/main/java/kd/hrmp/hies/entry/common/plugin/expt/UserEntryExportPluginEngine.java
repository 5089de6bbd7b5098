/*
 * Dispatches export plugin events by name. A static map ties each event name to a routine that
 * calls the matching hook on every plugin in list order, casting the shared argument object to
 * that event's type. fireUserPluginEvent either takes the plugin list from an export context or is
 * given it directly. It does nothing when the list is null or empty, and logs the run time when
 * one dispatch takes over 100 ms. The map is filled once when the class loads and is only read
 * afterwards.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hrmp.hies.entry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

/**
 * 分录引出用户插件事件分发：按事件名依次调用各插件
 */
public class UserEntryExportPluginEngine {

    private static final Log log = LogFactory.getLog(UserEntryExportPluginEngine.class);

    /**
     * The event name must match a key exactly, including the capital A of "AfterQueryRefBd". A
     * name with no entry makes get return null, and the dispatch then throws a
     * NullPointerException. The argument must also be of the type that entry casts to, or a
     * ClassCastException follows.
     */
    private static final Map<String, BiConsumer<List<HREntryExportPlugin>, EntryAbstractEventArgs>> exptPluginMappings = new HashMap<String, BiConsumer<List<HREntryExportPlugin>, EntryAbstractEventArgs>>() {
        private static final long serialVersionUID = 1L;

        {
            put("afterLoadUserPlugin", (plugins, params) ->
                    plugins.forEach(plugin -> plugin.afterLoadUserPlugin((AfterLoadUserPluginEventArgs) params)));
            // 每个插件修改后回写上下文，后面的插件看到前面的修改
            put("afterInitContext", (plugins, params) -> {
                AfterInitContextArgs args = (AfterInitContextArgs) params;
                for (HREntryExportPlugin plugin : plugins) {
                    plugin.afterInitContext(args);
                    args.getExportContext().setDisplayBdSheets(args.getDisplayBdSheets());
                }
            });
            put("beforeCreateHeaderColumn", (plugins, params) ->
                    plugins.forEach(plugin -> plugin.beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs) params)));
            put("beforeQueryRefBd", (plugins, params) ->
                    plugins.forEach(plugin -> plugin.beforeQueryRefBd((BeforeQueryRefBdEventArgs) params)));
            put("AfterQueryRefBd", (plugins, params) ->
                    plugins.forEach(plugin -> plugin.afterQueryRefBd((AfterQueryRefBdEventArgs) params)));
            put("beforeWriteData", (plugins, params) ->
                    plugins.forEach(plugin -> plugin.beforeWriteData((BeforeWriteDataEventArgs) params)));
        }
    };

    /**
     * 调用引出上下文中的用户插件
     */
    public static void fireUserPluginEvent(EntryExportContext exportContext, String eventMethod, EntryAbstractEventArgs params) {
        fireUserPluginEvent(exportContext.getUserPluginInstances(), eventMethod, params);
    }

    /**
     * 调用给定的用户插件；没有插件时不做任何事
     */
    public static void fireUserPluginEvent(List<HREntryExportPlugin> userPluginInstances, String eventMethod, EntryAbstractEventArgs params) {
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        // Timing covers all plugins of one event together. For example, a dispatch taking 150 ms
        // is logged and one taking 100 ms is not.
        long start = System.currentTimeMillis();
        exptPluginMappings.get(eventMethod).accept(userPluginInstances, params);
        long spense = System.currentTimeMillis() - start;
        if (spense > 100) {
            log.info("fireUserPluginEvent_expense:" + spense);
        }
    }
}
