/*
 * Before entry export queries a referenced base-data entity, this plug-in limits the query to rows
 * whose iscurrentversion is true. It does so only when the entity's type is found and declares an
 * iscurrentversion property; otherwise the existing filters stay as they are.
 */
package kd.hr.hies.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;

/**
 * 历史模型实体的分录引出插件：引用的基础资料为历史模型时只列出当前版本
 */
public class HisModelEntryComHRExptPlugin implements HREntryExportPlugin {

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        MainEntityType bdType = EntityMetadataCache.getDataEntityType(args.getBaseDataName());
        if (bdType == null || bdType.getProperties().get("iscurrentversion") == null) {
            return;
        }
        // A null filter array becomes an empty list. Otherwise the array is copied into an
        // ArrayList, because the fixed-size list from Arrays.asList would reject add.
        List<QFilter> filters = args.getFilters() == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(args.getFilters()));
        filters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        args.setFilters(filters.toArray(new QFilter[0]));
    }
}
