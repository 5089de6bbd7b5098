/*
 * Adds a current-version filter to the primary-key query, but only for main entities that the
 * import service reports as needing the history-model plug-in.
 */
package kd.hr.hies.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.impt.business.ImportServiceHelper;

/**
 * 历史模型实体的引出插件：主实体为历史模型时只引出当前版本的数据
 * (lives in 001_expt because it implements the export part's plug-in interface)
 */
public class HisModelComHRExptPlugin implements HRExportPlugin {

    @Override
    public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
        if (!ImportServiceHelper.needLoadHisModelPlugin(args.getExportContext().getMainEntityType().getName())) {
            return;
        }
        List<QFilter> filters = new ArrayList<>();
        // Existing filters are kept and the new one is appended last, so two filters become three
        // and a null array becomes a single filter.
        if (args.getqFilters() != null) {
            filters.addAll(Arrays.asList(args.getqFilters()));
        }
        filters.add(new QFilter("iscurrentversion", "=", "1"));
        args.setqFilters(filters.toArray(new QFilter[0]));
    }
}
