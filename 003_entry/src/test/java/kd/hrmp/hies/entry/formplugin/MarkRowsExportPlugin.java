/*
 * A user export plug-in for the export tests. Before base data of demo_tplorg are queried, it adds
 * a filter that leaves out number ORG02. Before rows are written, it puts "[x] " in front of each
 * row's textfield value.
 */
package kd.hrmp.hies.entry.formplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;

/** A user export plug-in of the tests: marks the written text cells and leaves one organisation out of the lists. */
public class MarkRowsExportPlugin implements HREntryExportPlugin {

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        if ("demo_tplorg".equals(args.getBaseDataName())) {
            // Copied into an ArrayList because the list from Arrays.asList has a fixed size and
            // cannot take the extra filter.
            List<QFilter> filters = new java.util.ArrayList<>(Arrays.asList(args.getFilters()));
            filters.add(new QFilter("number", "!=", "ORG02"));
            args.setFilters(filters.toArray(new QFilter[0]));
        }
    }

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        for (Map<String, Object> row : args.getRows()) {
            // Each row map holds "cells" keyed by field, and each cell is a map with its value
            // under "val"; every row needs a textfield cell here.
            Map<String, Object> cell = (Map<String, Object>) ((Map<String, Object>) row.get("cells")).get("textfield");
            cell.put("val", "[x] " + cell.get("val"));
        }
    }
}
