/*
 * Collects the primary keys of the list rows an export should cover. The constructor takes the
 * list control, parent view and main form id from the export context. getListQueryBuilder rebuilds
 * the list's current filters and ordering, and getAllPkIds uses that builder in one of two ways. A
 * filter export first lets user plugins adjust filters and order through the
 * beforeQueryPrimaryKeys event, then queries every matching key. A template export of selected
 * rows puts the selected keys into list order. Keys come from a query entity's data set when the
 * context names one, otherwise from the main form, and the returned keys are de-duplicated.
 */
package kd.hr.expt.business;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.ParameterHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

import org.apache.commons.lang3.StringUtils;

public class ExportListHelper {

    // 列表页面
    private final BillList billList;
    // 父页面view
    private final IFormView parentView;
    // 主实体formId
    private final String mainFormId;
    // 使用过程中，所有用到的exportContext,均从此获取，不必再次从 startContxet 中获取
    private ExportStart exportStart;
    /**
     * Read from exportStart once in the constructor, which also derives the three final fields
     * from it.
     */
    private ExportContext exportContext;

    public ExportListHelper(ExportStart exportStart) {
        this.exportStart = exportStart;
        this.exportContext = exportStart.getExportContext();
        this.billList = exportContext.getBillList();
        this.parentView = exportContext.getFormView();
        this.mainFormId = exportContext.getMainFormId();
    }

    /**
     * 导出列表时获取所有列表Id
     */
    public List<Object> getAllPkIds() {
        // Stays empty when the export type is neither Filter nor Select with Tpl mode, so no keys
        // are returned in that case.
        List<Object> allPkids = new LinkedList<>();
        QueryBuilder qb = getListQueryBuilder();
        // Filter export covers every row matching the list's filters, not only the selected rows.
        if ("Filter".equalsIgnoreCase(exportContext.getExportType())) {
            // User plugins get the builder's filters and order and may replace them; the values
            // read back from args afterwards are the ones queried.
            BeforeQueryPrimaryKeysEventArgs args = new BeforeQueryPrimaryKeysEventArgs(exportContext);
            args.setOrderby(qb.getOrderBys());
            args.setqFilters(qb.getFilters());
            UserExportPluginEngine.fireUserPluginEvent(exportStart, "beforeQueryPrimaryKeys", args);
            // A query entity id, when present, takes precedence over the main form for the key
            // query.
            if (StringUtils.isNotEmpty(exportContext.getQueryEntityId())) {
                allPkids = getAllPkidsByQueryEntityId(args.getqFilters(), args.getOrderby());
            } else {
                allPkids =
                        QueryServiceHelper.queryPrimaryKeys(exportContext.getMainFormId(), args.getqFilters(),
                                args.getOrderby(), -1);
            }
        } else if ("Select".equalsIgnoreCase(exportContext.getExportType())
                && "Tpl".equalsIgnoreCase(exportContext.getExportModle())) {
            // Template export of selected rows: the selected keys are re-sorted to follow the
            // list's current ordering.
            Object[] selectIdsArr = billList.getSelectedRows().getPrimaryKeyValues();
            long start = System.currentTimeMillis();
            allPkids = reSortByList(qb, selectIdsArr, billList.isSelectedAll());
            exportStart.getMonitor().addExpenseStatistics("reSortByList", System.currentTimeMillis() - start, true);

        }
        // distinct on this ordered stream keeps the first occurrence of each key, so the computed
        // order survives while duplicates are dropped.
        return allPkids.stream().distinct().collect(Collectors.toList());
    }

    public QueryBuilder getListQueryBuilder() {

        // Refreshes the filter panel, when the page has one, before the filter parameter is
        // generated below.
        FilterContainer filterContainer = parentView.getControl("filtercontainerap");
        if (filterContainer != null) {
            // 刷新面板
            filterContainer.refresh();
        }
        // The parent view must be a list view, otherwise this cast fails.
        IListModel listModel = ((IListView) parentView).getListModel();
        // 需要主键字段
        listModel.setNeedKeyFields(true);
        // 提供完整的字段，非绑定字段
        listModel.setListFields(billList.getListFields());
        IListDataProvider provider = listModel.getProvider();
        FilterParameter filterParameter = billList.generalFilterParameter();
        // Callers use only this builder's filters and order, running their own key queries with
        // them.
        QueryBuilder qb = QueryBuilderFactory.createQueryBuilder(provider, 0, 1, provider.isCustomListDataProvider());
        qb.setFilters(filterParameter.getQFilters().toArray(new QFilter[0]));
        // A blank order by leaves whatever ordering the builder was created with.
        if (StringUtils.isNotBlank(filterParameter.getOrderBy())) {
            qb.setOrderBys(filterParameter.getOrderBy());
        }
        return qb;
    }

    @ExcludeFromJacocoGeneratedReport
    public List<Object> getAllPkIdsForNotCurrentList() {
        // Unlike getAllPkIds, no list filters or order are loaded into args, so the query uses
        // only what the args object holds after the plugin event.
        BeforeQueryPrimaryKeysEventArgs args = new BeforeQueryPrimaryKeysEventArgs(exportContext);
        UserExportPluginEngine.fireUserPluginEvent(exportStart, "beforeQueryPrimaryKeys", args);
        List<Object> allPkids =
                QueryServiceHelper.queryPrimaryKeys(exportContext.getMainFormId(), args.getqFilters(),
                        args.getOrderby(), -1);
        return allPkids.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 发起导出操作，是否应该默认使用“导出列表所有”模式
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean isDefaultExportListAll() {
        FormShowParameter showParameter = parentView.getFormShowParameter();
        // Only list pages carry a ListUserOption; any other show parameter answers false.
        if (!(showParameter instanceof ListShowParameter)) {
            return false;
        }
        ListUserOption listOption = ((ListShowParameter)showParameter).getListUserOption();
        // A missing option falls back to a new ListUserOption, so the answer is that object's
        // default.
        if (listOption == null) {
            listOption = new ListUserOption();
        }
        return listOption.isDefaultExportListAll();
    }

    /**
     * 校验当前导出是否是全选
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean checkIsExportAll() {
        // Export-all holds only when header select-all is on and the selected count reaches the
        // smaller of the bill's data count and the capped list limit; e.g. 250 rows with limit
        // 100000 needs at least 250 selected, while 300000 rows need 100000.
        AbstractGrid.GridState state = billList.getEntryState();
        boolean isExportAll = state.isSelectAllRows();
        if (!isExportAll) {
            return false;
        }
        int selectRowSize = billList.getSelectedRows().size();
        int sysParamListMaxLimit = getSysParamListMaxLimit();
        int billDataCount = billList.queryBillDataCount();
        if (billDataCount < sysParamListMaxLimit) {
            return selectRowSize >= billDataCount;
        }
        return selectRowSize >= sysParamListMaxLimit;
    }

    /**
     * Reads only the id column of the query entity under the given filters and order; this path
     * takes no row limit.
     */
    private List<Object> getAllPkidsByQueryEntityId(QFilter[] filters, String orderBy) {
        List<Object> allPkids = new LinkedList<>();
        QueryEntityType entityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(exportContext.getQueryEntityId());
        DataSet queryDataSet = entityType.getQueryDataSet("id", filters, orderBy);
        while (queryDataSet.hasNext()) {
            Row next = queryDataSet.next();
            Object id = next.get("id");
            allPkids.add(id);
        }
        // The data set is closed once it has been fully read.
        queryDataSet.close();
        return allPkids;
    }

    @ExcludeFromJacocoGeneratedReport
    private int getSysParamListMaxLimit() {
        // Falls back to 100000 when the form has no bill parameter or overall parameter, and caps
        // a larger configured maximum; e.g. 500000 becomes 100000, while 2000 stays 2000.
        BillParam billParam = ParameterHelper.getBillParam(mainFormId);
        if (null == billParam || null == billParam.getOverallParam()) {
            return 100000;
        }
        int maxReturnData = billParam.getOverallParam().getMaxReturnData();
        if (maxReturnData > 100000) {
            maxReturnData = 100000;
        }

        return maxReturnData;
    }

    /**
     * @param isSelectedAll 是否表头全选后的导出
     */
    private List<Object> reSortByList(QueryBuilder qb, Object[] selectIdsArr, boolean isSelectedAll) {
        // Reads the export cap from the cached custom system parameters; a missing, blank or
        // non-numeric value (isNumeric also rejects signs) falls back to ten million.
        Map<String, String> customParameterFromCache =
                SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        String maxExportDataSize = customParameterFromCache.get("EXPORT_MAX_EXPORT_DATA_SIZE");
        // 最大导出条数默认一千万
        if (!StringUtils.isNumeric(maxExportDataSize)) {
            maxExportDataSize = String.valueOf(10000000);
        }
        List<Object> allPkidsByOrder;
        // queryEntity分支
        long queryStart = System.currentTimeMillis();
        // The query-entity branch takes no limit; only the form branch passes maxExportDataSize as
        // the query limit.
        if (StringUtils.isNotEmpty(exportContext.getQueryEntityId())) {
            allPkidsByOrder = getAllPkidsByQueryEntityId(qb.getFilters(), qb.getOrderBys());
            // 表单分支
        } else {
            allPkidsByOrder = QueryServiceHelper.queryPrimaryKeys(exportContext.getMainFormId(), qb.getFilters(),
                    qb.getOrderBys(), Integer.parseInt(maxExportDataSize));
        }
        // After header select-all, a selection as large as the queried key list is answered with
        // the list order directly and no sort is done.
        if (isSelectedAll && selectIdsArr.length == allPkidsByOrder.size()) {
            return allPkidsByOrder;
        }
        // Maps each key to its position in list order; a key seen twice keeps its last position.
        AtomicInteger index = new AtomicInteger();
        Map<Object, Integer> map = Maps.newHashMapWithExpectedSize(allPkidsByOrder.size());
        allPkidsByOrder.forEach(id -> {
            // 存入map中，以便查询
            map.put(id, index.get());
            index.getAndIncrement();
        });

        exportStart.getMonitor().addExpenseStatistics("reSortByList_query", System.currentTimeMillis() - queryStart, true);

        List<Object> selectedIds = new ArrayList<>(selectIdsArr.length);
        Collections.addAll(selectedIds, selectIdsArr);

        long sortStart = System.currentTimeMillis();
        // 按列表查询顺序重新排序
        selectedIds.sort((o1, o2) -> {
            int io1 = map.getOrDefault(o1, -1);
            int io2 = map.getOrDefault(o2, -1);
            if (io1 != -1) {
                io1 = selectedIds.size() - io1;
            }
            if (io2 != -1) {
                io2 = selectedIds.size() - io2;
            }
            return io2 - io1;
        });
        exportStart.getMonitor().addExpenseStatistics("reSortByList_order", System.currentTimeMillis() - sortStart, true);
        return selectedIds;
    }


}
