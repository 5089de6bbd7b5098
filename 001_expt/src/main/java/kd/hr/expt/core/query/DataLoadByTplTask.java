/*
 * Loads one batch of main-entity ids for export by loading full main objects directly and running
 * them through the afterQueryData plugin event. It then queues bill data on the dispatcher
 * according to the template's entitytype. SE queues one bill per object. MESS first loads the
 * related child objects for the whole batch, groups them by relation value and attaches the
 * matching groups to each main object's bill. MEMS queues one bill per object and adds each
 * object's relation values to a record shared through the dispatcher. Child ids are queried under
 * export permission filters and loaded in pages sized by the suggester, and the shared counter and
 * semaphores are returned in finally.
 */
package kd.hr.expt.core.query;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.MEMSExportBillData;
import kd.hr.expt.common.dto.MEMSQueryRecord;
import kd.hr.expt.common.dto.MESSExportBillData;
import kd.hr.expt.common.dto.SingleExportBillData;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * 导出优化：源数据通过主键集合查询批量读取
 */
public class DataLoadByTplTask implements Callable<Object> {
    private static Log log = LogFactory.getLog(DataLoadByTplTask.class);

    private List<Object> pkids;// 当前需要加载的主实体数据的主标识的子集

    /**
     * Shared dispatcher counter: it is raised at the start of call and lowered in finally, so it
     * counts tasks currently running.
     */
    private AtomicInteger childThreadMonitor;

    private QueryDispatcher dispatcher;

    /**
     * subPkids is the slice of main ids this task loads. The dispatcher supplies the context,
     * queue, suggester and semaphores.
     */
    public DataLoadByTplTask(List<Object> subPkids, QueryDispatcher dispatcher) {
        this.childThreadMonitor = dispatcher.getChildThreadMonitor();
        this.pkids = subPkids;
        this.dispatcher = dispatcher;
    }

    public List<Object> getSubPkids() {
        return pkids;
    }

    public AtomicInteger getChildThreadMonitor() {
        return childThreadMonitor;
    }

    public QueryDispatcher getDispatcher() {
        return dispatcher;
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public Object call() throws Exception {
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(dispatcher.getExportStart().getExportContext().getRc());
        log.info("DataLoadByTplTask_started.");

        // 禁用refBasedata缓存
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);

        ExportContext exportContext = dispatcher.getExportStart().getExportContext();
        DynamicObject tpl = exportContext.getTpl();
        try {
            //加载数据
            MainEntityType mainEntityType = exportContext.getMainEntityType();
            long loadStart = System.currentTimeMillis();

            //普通全量导出， 最终数据，主实体(+明细实体）
            DynamicObject[] mainDatas = BusinessDataServiceHelper.load(pkids.toArray(), mainEntityType);

            //APP扩张：传递查询的加载数据结果，查询的加载数据结果可能为空
            AfterQueryDataEventArgs args = new AfterQueryDataEventArgs(exportContext);
            args.setDataList(MethodUtil.arrayToList(mainDatas));
            UserExportPluginEngine.fireUserPluginEvent(dispatcher.getExportStart(), "afterQueryData", args);
            if (args.getDataList() == null) {
                args.setDataList(new ArrayList<>(0));
            }

            // The measured time covers the load and the plugin event, and is reported to the
            // suggester as the load cost.
            long spense = System.currentTimeMillis() - loadStart;
            dispatcher.getSuggester().addExpenseTimes(spense);

            String entitytype = tpl.getString("entitytype");

            if("SE".equalsIgnoreCase(entitytype)) {
                for (DynamicObject data : args.getDataList()) {
                    SingleExportBillData billData = new SingleExportBillData();
                    billData.setData(data);
                    billData.setEntityId(mainEntityType.getName());

                    dispatcher.putToOutQueue(billData, MCConfigConstant.MAX_PUT_QUEUE_RETRY_TIMES);
                }
            } else if("MESS".equalsIgnoreCase(entitytype)) {
                //聚合导出
                Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(6);
                //加载子实体 数据
                Map<String, Map<Object, List<DynamicObject>>> childMap = loadChildRelateData(tpl, args.getDataList(), fieldMap);

                // Each main object's value of the relation property selects its child list. A
                // child entity with no matching objects is left out of the map rather than given
                // an empty array.
                for (DynamicObject mainData : args.getDataList()) {
                    Map<String, DynamicObject[]> enitytDataMap = Maps.newHashMapWithExpectedSize(3);
                    enitytDataMap.put(mainEntityType.getName(), new DynamicObject[] {mainData});
                    Iterator<Map.Entry<String, Map<Object, List<DynamicObject>>>> iterator = childMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Map<Object, List<DynamicObject>>> next = iterator.next();
                        Object mainVal = mainData.get(fieldMap.get(next.getKey()));
                        List<DynamicObject> childVals = next.getValue().get(mainVal);
                        if (CollectionUtils.isNotEmpty(childVals)) {
                            enitytDataMap.put(next.getKey(), childVals.toArray(new DynamicObject[0]));
                        }
                    }
                    MESSExportBillData billData = new MESSExportBillData();
                    billData.setEntityData(enitytDataMap);
                    billData.setEntityId(mainEntityType.getName());
                    dispatcher.putToOutQueue(billData, MCConfigConstant.MAX_PUT_QUEUE_RETRY_TIMES);
                }
            } else if("MEMS".equalsIgnoreCase(entitytype)) {//分粒度导出
                // The record is shared through the dispatcher by every task of the export. When it
                // is null, the bills are still queued but no relation values are recorded.
                MEMSQueryRecord record = (MEMSQueryRecord) dispatcher.getExtObject();
                for (DynamicObject data : args.getDataList()) {

                    if(record != null) {
                        Map<String, Set<Object>> childRelateValus = record.getChildRelateValus();
                        Iterator<Map.Entry<String, String>> iterator = record.getFieldMap().entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> next = iterator.next();
                            //concurrent problem.
                            synchronized (record) {
                                // Looking up or creating the set and adding to it happen inside
                                // one lock on the record. Concurrent tasks therefore never create
                                // two sets for one key or add to a HashSet at the same time.
                                Set<Object> vals = childRelateValus.get(next.getKey());
                                if(vals == null) {
                                    vals = new HashSet<>(16);
                                    childRelateValus.put(next.getKey(), vals);
                                }

                                // Each field map value holds comma-separated names, and the one at
                                // index 1 is read from the main object. A locale string is reduced
                                // to its locale value before it is stored.
                                String fileds = record.getFieldMap().get(next.getKey());
                                String[] split = fileds.split(",");//rightfield
                                Object val = data.get(split[1]);
                                if(val instanceof ILocaleString) {
                                    val = ((ILocaleString) val).getLocaleValue();
                                }
                                vals.add(val);
                            }
                        }
                    }
                    MEMSExportBillData billData = new MEMSExportBillData();
                    billData.setData(data);
                    billData.setEntityId(mainEntityType.getName());
                    dispatcher.putToOutQueue(billData, MCConfigConstant.MAX_PUT_QUEUE_RETRY_TIMES);
                }
            }

        } catch (Throwable e) {
            // Any failure is logged, written to the export's error log, and the main thread is
            // interrupted. call still returns null.
            log.error(e);
            dispatcher.getExportStart().writeErrorLog(e);
            //执行任务的过程中发生了未知异常，主动让主线程尽快终止
            dispatcher.interruptMainThread();
        } finally {
            // This runs after success or failure. It records elapsed time, releases the
            // serial-model permit only in serial mode, then lowers the counter and releases the
            // child-thread permit.
            dispatcher.getExportStart().getMonitor().addExpenseStatistics(DataLoadByTplTask.class, System.currentTimeMillis() - start, false);
            if (dispatcher.getExportStart().getExportContext().isSerialModel()) {
                dispatcher.getSerialModelSemaphore().release();
            }
            childThreadMonitor.getAndDecrement();
            dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    @ExcludeFromJacocoGeneratedReport
    private Map<String, Map<Object, List<DynamicObject>>> loadChildRelateData(DynamicObject tpl, List<DynamicObject> mainDatas, Map<String, String> fieldMap) {

        DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");

        Map<String, Map<Object, List<DynamicObject>>> childMap = Maps.newHashMapWithExpectedSize(entityrelation.size());
        for (DynamicObject child : entityrelation) {
            String childId = child.getString("rentity.id");
            String relationleftprop = child.getString("relationleftprop");
            String relationrightprop = child.getString("relationrightprop");
            // Relation rows missing either property are skipped, so that child entity gets no
            // group and no fieldMap entry.
            if(StringUtils.isEmpty(relationleftprop) || StringUtils.isEmpty(relationrightprop)) {
                continue;
            }
            // Only the text after the first dot is kept, for example "x.fieldA" becomes "fieldA".
            // A name without a dot is kept whole, since indexOf gives -1.
            relationleftprop = relationleftprop.substring(relationleftprop.indexOf('.') + 1);
            relationrightprop = relationrightprop.substring(relationrightprop.indexOf('.') + 1);

            fieldMap.put(childId, relationrightprop);

            // One value per main object, duplicates and nulls included, with locale strings
            // reduced to their locale value. The list is used as an in filter on the child's left
            // property.
            List<Object> list = new ArrayList<>(mainDatas.size());
            for (DynamicObject data : mainDatas) {
                Object val = data.get(relationrightprop);
                if(val instanceof ILocaleString) {
                    val = ((ILocaleString) val).getLocaleValue();
                }
                list.add(val);
            }
            QFilter qFilter = new QFilter(relationleftprop, "in", list);
            List<DynamicObject> childArrs = smartLoadChildEntityData(childId, qFilter);

            // Child objects pass through the same afterQueryData event as the main objects, once
            // per relation, and a null result is treated as empty.
            AfterQueryDataEventArgs args = new AfterQueryDataEventArgs(dispatcher.getExportStart().getExportContext());
            args.setDataList(childArrs);
            UserExportPluginEngine.fireUserPluginEvent(getDispatcher().getExportStart(), "afterQueryData", args);

            if (args.getDataList() == null) {
                args.setDataList(new ArrayList<>(0));
            }
            // Groups children by their raw left-property value. The call method looks these groups
            // up by each main object's right-property value.
            Map<Object, List<DynamicObject>> tempMap = Maps.newHashMapWithExpectedSize(args.getDataList().size());
            for (DynamicObject childData : args.getDataList()) {
                Object relationVal = childData.get(relationleftprop);

                List<DynamicObject> objectList = tempMap.get(relationVal);
                if(CollectionUtils.isEmpty(objectList)) {
                    objectList = new LinkedList<>();
                    tempMap.put(relationVal, objectList);
                }

                objectList.add(childData);
            }
            childMap.put(childId, tempMap);
        }
        return childMap;
    }

    @ExcludeFromJacocoGeneratedReport
    public List<DynamicObject> smartLoadChildEntityData(String childEntityId, QFilter qFilter) {

        // 加上导出的查看权限过滤
        // 权限ID：47150e89000000ac
        QFilter dataRuleFilter = DataValidateServiceHelper.getDataRule(childEntityId, "47150e89000000ac", null);
        QFilter mainBUFilter = DataValidateServiceHelper.getPermMainBUQFilter(childEntityId);
        boolean hasHis = ImportServiceHelper.hasHis(childEntityId);
        // For entities with history, only rows whose iscurrentversion equals 1 are kept.
        if (hasHis) {
            qFilter.and(new QFilter("iscurrentversion", "=", "1"));
        }
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys(childEntityId, new QFilter[]{qFilter, dataRuleFilter, mainBUFilter}, null, -1);
        log.info("DataLoadByTplTask#smartLoadChildEntityData dataRuleFilter:{} mainBUFilter:{}", dataRuleFilter, mainBUFilter);
        int count = objects.size();
        List<DynamicObject> list = new ArrayList<>(count);
        int startIndex = 0;
        int endIndex = 0;

        // The page size is read from the suggester on every pass. For example, 250 keys with a
        // size of 100 load 0-100, 100-200 and 200-250, and the next slice is 250-250, which is
        // empty and ends the loop.
        while(true) {
            endIndex = startIndex + dispatcher.getSuggester().getSuggestBatchSize();
            if(endIndex > count) {
                endIndex = count;
            }
            List<Object> subPkIds = objects.subList(startIndex, endIndex);
            startIndex = endIndex;//下一次迭代的开始点
            if(CollectionUtils.isEmpty(subPkIds)) {
                break;
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(childEntityId);
            DynamicObject[] dys = helper.loadDynamicObjectArray(subPkIds.toArray());
            list.addAll(Arrays.asList(dys));
        }
        return list;
    }
}
