/*
 * Dispatches a named export event to every registered user plugin in list order. A static map ties
 * each event name to an action that casts the shared argument object to the matching type and
 * calls that hook on each plugin. The afterInitContext action instead rebuilds the arguments from
 * the export context for each plugin and copies the results back. The ExportStart overload also
 * counts plugin failures and records slow calls on the monitor, while the list overload only logs
 * slow calls.
 */
package kd.hr.expt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.dto.AbstractEventArgs;

public class UserExportPluginEngine {

    private static Log log = LogFactory.getLog(UserExportPluginEngine.class);

    /**
     * Filled once in an anonymous subclass's initializer; keys must match the eventMethod strings
     * callers pass exactly, since the lookup is a plain HashMap get.
     */
    @ExcludeFromJacocoGeneratedReport
    private static Map<String, BiConsumer<List<HRExportPlugin>, AbstractEventArgs>> actionMappings = new HashMap<String, BiConsumer<List<HRExportPlugin>, AbstractEventArgs>>() {
        private static final long serialVersionUID = 7205964639915037565L;
        {
            // The same argument object is passed to each plugin in turn, so a later plugin sees
            // any changes an earlier one made to it.
            put("afterLoadUserPlugin", (plugins, params) -> {
                plugins.forEach(userExportPlugin -> userExportPlugin.afterLoadUserPlugin((AfterLoadUserPluginEventArgs) params));
            });

            put("beforeShowConfirmMessage", (plugins, params) -> {
                plugins.forEach(userExportPlugin -> userExportPlugin.beforeShowConfirmMessage((BeforeShowConfirmMessageEventArgs) params));
            });

            put("beforeQueryPrimaryKeys", (plugins, params) -> {
                plugins.forEach(userExportPlugin -> userExportPlugin.beforeQueryPrimaryKeys((BeforeQueryPrimaryKeysEventArgs) params));
            });

            put("afterQueryData", (plugins, params) -> {
                plugins.forEach(userExportPlugin -> userExportPlugin.afterQueryData((AfterQueryDataEventArgs) params));
            });

            put("beforeCreateHeaderColumn", (plugins, params) -> {
                plugins.forEach(userExportPlugin -> userExportPlugin.beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs) params));
            });

            put("beforeQueryRefBd", (plugins, params) -> {
                plugins.forEach(userExportPlugin -> userExportPlugin.beforeQueryRefBd((BeforeQueryRefBdEventArgs) params));
            });

            put("AfterQueryRefBd", (plugins, params) -> {
                plugins.forEach(userExportPlugin -> userExportPlugin.afterQueryRefBd((AfterQueryRefBdEventArgs) params));
            });

            put("beforeWriteData", (plugins, params) -> {
                plugins.forEach(userExportPlugin -> userExportPlugin.beforeWriteData((BeforeWriteDataEventArgs) params));
            });

            put("afterInitContext", (plugins, params) -> {
                for(HRExportPlugin userExportPlugin : plugins){

                    // Here params is an AfterInitContextDto carrying the context, not the plugin
                    // argument itself. A fresh AfterInitContextArgs is built for each plugin, and
                    // because the previous plugin's results were already written back, each plugin
                    // starts from its predecessor's values.
                    AfterInitContextDto dto = (AfterInitContextDto)params;
                    ExportContext exportContext = dto.getExportContext();

                    AfterInitContextArgs args = new AfterInitContextArgs(exportContext);
                    // The ext-option reads below are cast and passed through range-checked setters
                    // before the plugin runs. A missing or out-of-range queryStandexpense or
                    // splitExcelMaxRowCount makes the setter throw KDBizException, and a value of
                    // another type fails the cast.
                    args.setSerialModel(exportContext.isSerialModel());
                    args.setFileName(exportContext.getFileName());

                    //扩展字段
                    args.setQueyStandExpense((Integer)exportContext.getExtOption().get("queryStandexpense"));
                    args.setFilterToSelectByList((Boolean)exportContext.getExtOption().get("isFilterToSelectByList"));
                    args.setAllowUseTempTableBySelect((Boolean)exportContext.getExtOption().get("allowUseTempTableBySelect"));
                    args.setSplitExcelMaxRowCount((Integer)exportContext.getExtOption().get("splitExcelMaxRowCount"));

                    userExportPlugin.afterInitContext(args);

                    // The write-back copies every value, including nulls from the getters, so a
                    // plugin that clears a setting leaves null stored under that key.
                    exportContext.setSerialModel(args.isSerialModel());
                    exportContext.setFileName(args.getFileName());

                    exportContext.getExtOption().put("queryStandexpense", args.getQueyStandExpense());
                    exportContext.getExtOption().put("isFilterToSelectByList", args.getFilterToSelectByList());
                    exportContext.getExtOption().put("allowUseTempTableBySelect", args.getAllowUseTempTableBySelect());
                    exportContext.getExtOption().put("splitExcelMaxRowCount", args.getSplitExcelMaxRowCount());

                }
            });
        }
    };

    @ExcludeFromJacocoGeneratedReport
    public static void fireUserPluginEvent(ExportStart exportStart, String eventMethod, AbstractEventArgs params) {
        List<HRExportPlugin> userPluginInstances = exportStart.getExportContext().getUserPluginInstances();

        // With no plugins the method returns early, so no timing or monitor entry is recorded.
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }

        long start = System.currentTimeMillis();

        try {
            // An eventMethod with no entry in the map gives null here, and the call throws
            // NullPointerException, which is then counted below like any plugin failure.
            actionMappings.get(eventMethod).accept(userPluginInstances, params);
        }catch(Throwable e){
            // Counts the failure under pluginExceptionCount and rethrows it unchanged, so the
            // caller still sees the original exception.
            exportStart.getMonitor().addOtherTotalCount("pluginExceptionCount", 1);

            throw e;
        }finally {
            // Runs on success and failure alike, and only calls longer than 100 ms are recorded:
            // 150 ms is recorded under the event name, while 100 ms is not.
            long spense = System.currentTimeMillis() - start;
            if(spense > 100){
                exportStart.getMonitor().addExpenseStatistics(eventMethod, spense, false);
            }
        }

    }

    @ExcludeFromJacocoGeneratedReport
    public static void fireUserPluginEvent(List<HRExportPlugin> userPluginInstances, String eventMethod, AbstractEventArgs params) {

        // This variant is for callers holding only a plugin list. It has no monitor and no try
        // block, so an exception propagates without being counted and the timing step is skipped.
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }

        long start = System.currentTimeMillis();

        actionMappings.get(eventMethod).accept(userPluginInstances, params);

        long spense = System.currentTimeMillis() - start;
        // Only calls over 100 ms are logged, and the log line gives the elapsed time but not the
        // event name.
        if(spense > 100){
            log.info("fireUserPluginEvent_expense:" + spense);
        }
    }
}
