/*
 * Before entry import matches cell values against a referenced base-data entity, this plug-in
 * appends a filter so only rows with iscurrentversion equal to "1" are matched. It does this only
 * when that entity's field set contains iscurrentversion.
 */
package kd.hr.hies.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

/**
 * 历史模型实体的分录引入插件：引用的基础资料为历史模型时只匹配当前版本
 * (lives in 003_entry because it implements the entry import plug-in interface)
 */
public class HisModelEntryComHRImptPlugin implements HREntryImportPlugin {

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // The lookup uses getAllFields of the entity type found by the base-data name, and the
        // filter is added only when iscurrentversion is found there.
        if (EntityMetadataCache.getDataEntityType(args.getBaseDataName()).getAllFields().get("iscurrentversion") == null) {
            return;
        }
        // Any existing filters keep their order, and the current-version filter is appended last.
        List<QFilter> filters = new ArrayList<>();
        if (args.getFilters() != null) {
            filters.addAll(Arrays.asList(args.getFilters()));
        }
        filters.add(new QFilter("iscurrentversion", "=", "1"));
        args.setFilters(filters.toArray(new QFilter[0]));
    }
}
