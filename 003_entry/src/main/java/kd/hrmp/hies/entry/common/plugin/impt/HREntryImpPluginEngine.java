/*
 * Dispatches a named import event to each loaded user plugin. A static map links each event name
 * to a BiConsumer, which casts the generic argument to the event's concrete type and calls the
 * matching plugin method on every plugin in list order. There are two entry points: one reads the
 * plugin list from the starter's import context, and the other takes the list directly. Both
 * return at once when the list is null or empty, time the dispatch and log when it takes more than
 * 100 ms.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hrmp.hies.entry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

public class HREntryImpPluginEngine {

    private static Log log = LogFactory.getLog(HREntryImpPluginEngine.class);
    /**
     * Keys are exact, case-sensitive event names; note that the after-query key is spelled
     * "AfterQueryRefBd" with a capital A. Except for afterInitContext, one args instance goes to
     * every plugin, so each plugin sees the changes made by the plugins before it. A wrong
     * argument type fails with ClassCastException at the first plugin.
     */
    private static final Map<String, BiConsumer<List<HREntryImportPlugin>, EntryAbstractEventArgs>> imptPluginMappings = new HashMap<String, BiConsumer<List<HREntryImportPlugin>, EntryAbstractEventArgs>>() {
        /* 事件调用映射 */

        private static final long serialVersionUID = -2968592180970395648L;

        {
            put("afterLoadUserPlugin", (userImportPlugins, params) ->
                    userImportPlugins.forEach(userImportPlugin ->
                            userImportPlugin.afterLoadUserPlugin((AfterLoadUserPluginEventArgs) params)));
            put("afterUploadFile", (userImportPlugins, params) ->
                    userImportPlugins.forEach(userImportPlugin ->
                            userImportPlugin.afterUploadFile((AfterUploadFileEventArgs) params)));
            put("beforeShowTemplateSelectList", (userImportPlugins, params) ->
                    userImportPlugins.forEach(userImportPlugin ->
                            userImportPlugin.beforeShowTemplateSelectList((BeforeShowTemplateSelectListEventArgs) params)));
            // Here params is an AfterInitContextDto rather than the args that plugins receive. For
            // each plugin a fresh AfterInitContextArgs is built from the context and seeded with
            // the current unique fields and F7 format config. After the plugin returns, those
            // values are written back, so changes carry over to the next plugin.
            put("afterInitContext", (userImportPlugins, params) -> {
                for (HREntryImportPlugin userImportPlugin : userImportPlugins) {
                    AfterInitContextDto dto = (AfterInitContextDto) params;
                    EntryImportContext importContext = dto.getImportContext();
                    // 转发事件
                    AfterInitContextArgs args = new AfterInitContextArgs(dto.getImportContext());
                    // 支持修改提供给用户
                    args.setUniqueFields(importContext.getUniqueFields());
                    args.setF7formatCfg(importContext.getF7formatCfg());
                    userImportPlugin.afterInitContext(args);
                    importContext.setUniqueFields(args.getUniqueFields());
                    importContext.setF7formatCfg(args.getF7formatCfg());
                    // 回写忽略校验的字段
                    importContext.setIgnoreValidateField(args.getIgnoreValidateField());
                }
            });
            put("beforeTemplateValidate", (userImportPlugins, params) ->
                    userImportPlugins.forEach(userImportPlugin ->
                            userImportPlugin.beforeTemplateValidate((BeforeTemplateValidateEventArgs) params)));
            put("afterTemplateValidate", (userImportPlugins, params) ->
                    userImportPlugins.forEach(userImportPlugin ->
                            userImportPlugin.afterTemplateValidate((AfterTemplateValidateEventArgs) params)));
            put("beforeCreateTemplate", (userImportPlugins, params) ->
                    userImportPlugins.forEach(userImportPlugin ->
                            userImportPlugin.beforeCreateTemplate((BeforeCreateTemplateEventArgs) params)));
            put("beforeCreateHeaderColumn", (userImportPlugins, params) ->
                    userImportPlugins.forEach(userImportPlugin ->
                            userImportPlugin.beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs) params)));
            put("afterParseBillData", (userImportPlugins, params) ->
                    userImportPlugins.forEach(userImportPlugin ->
                            userImportPlugin.afterParseBillData((AfterParseBillDataEventArgs) params)));
            put("beforeValidate", (userImportPlugins, params) ->
                    userImportPlugins.forEach(userImportPlugin ->
                            userImportPlugin.beforeValidate((BeforeValidateEventArgs) params)));
            put("beforeInitValidator", (userImportPlugins, params) ->
                    userImportPlugins.forEach(userImportPlugin ->
                            userImportPlugin.beforeInitValidator((BeforeInitValidatorEventArgs) params)));
            put("beforeQueryRefBd", (userImportPlugins, parame) ->
                    userImportPlugins.forEach(userImportPlugin -> {
                        userImportPlugin.beforeQueryRefBd((BeforeQueryRefBdEventArgs) parame);
                    }));
            put("AfterQueryRefBd", (userImportPlugins, parame) -> {
                for (HREntryImportPlugin userImportPlugin : userImportPlugins) {
                    userImportPlugin.afterQueryRefBd((AfterQueryRefBdEventArgs) parame);
                }
            });
            put("afterValidate", (userImportPlugins, parame) ->
                    userImportPlugins.forEach(userImportPlugin -> {
                        userImportPlugin.afterValidate((AfterValidateEventArgs) parame);
                    }));
            put("beforeBackFillData", (userImportPlugins, parame) ->
                    userImportPlugins.forEach(userImportPlugin -> {
                        userImportPlugin.beforeBackFillData((BeforeBackFillDataEventArgs) parame);
                    }));
            put("afterBackFillData", (userImportPlugins, parame) ->
                    userImportPlugins.forEach(userImportPlugin -> {
                        userImportPlugin.afterBackFillData((AfterBackFillDataEventArgs) parame);
                    }));
        }
    };

    /**
     * The starter must have a non-null import context.
     */
    public static void fireImptPluginEvent(EntryImportStarter importStart, String eventMethod, EntryAbstractEventArgs params) {
        // 从引入上下文获取用户插件列表
        List<HREntryImportPlugin> userPluginInstances = importStart.getImportContext().getUserPluginInstances();
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        long st = System.currentTimeMillis();
        // An eventMethod that is not a map key makes get return null and throws
        // NullPointerException. An exception thrown by a plugin stops the remaining plugins and
        // skips the timing log.
        imptPluginMappings.get(eventMethod).accept(userPluginInstances, params);
        long spense = System.currentTimeMillis()-st;
        // The elapsed time is wall-clock milliseconds and is logged only when it is strictly over
        // 100, for example 101 but not 100.
        if(spense>100){
            log.info("fireImptPluginEvent_expense:" + spense);
        }
    }

    /**
     * Behaves like the starter overload for callers that already hold the plugin list.
     */
    public static void fireImptPluginEvent(List<HREntryImportPlugin> userPluginInstances, String eventMethod, EntryAbstractEventArgs params) {
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        long st = System.currentTimeMillis();
        imptPluginMappings.get(eventMethod).accept(userPluginInstances, params);
        long spense = System.currentTimeMillis()-st;
        if(spense>100){
            log.info("fireImptPluginEvent_expense:" + spense);
        }
    }
}
