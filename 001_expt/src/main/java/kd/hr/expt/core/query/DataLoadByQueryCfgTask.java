/*
 * Loads one batch of main-entity ids for export through the template's query entity type. A single
 * joined query selects only the id of the main entity and of each joined entity, and the rows are
 * grouped into one item per main id. Every id that was seen is then loaded in bulk per entity, and
 * the loaded objects are written back into the items. The items pass through the afterQueryData
 * plugin event, which may replace or empty them, and are then queued on the dispatcher as MEMS or
 * MESS bill data. The counter and semaphores taken from the dispatcher are shared with sibling
 * tasks and are returned in finally, whether or not loading succeeds.
 */
package kd.hr.expt.core.query;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.MEMSExportBillData;
import kd.hr.expt.common.dto.MESSExportBillData;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 根据查询方案加载导出数据
 */
public class DataLoadByQueryCfgTask implements Callable<Object> {

    private static Log log = LogFactory.getLog(DataLoadByQueryCfgTask.class);

    private List<Object> pkids;//主标识

    /**
     * Shared with the dispatcher and the other tasks: it is raised when call starts and lowered in
     * finally, so it counts tasks currently running.
     */
    private AtomicInteger childThreadMonitor;

    private QueryDispatcher dispatcher;

    /**
     * subPkids is the slice of main ids this task loads. The dispatcher supplies the export
     * context, output queue, suggester and semaphores used by call.
     */
    public DataLoadByQueryCfgTask(List<Object> subPkids, QueryDispatcher dispatcher) {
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
        String entitytype = tpl.getString("entitytype");

        //平铺主实体
        String mainEntityId = exportContext.getMainEntityType().getName();

        try {
            //获取查询结果的数据集
            QueryEntityType queryEntityType = exportContext.getTplQueryEntityType();

            // The main entity alias comes first, then each join alias in the order the query
            // entity type returns them; the row loop walks this same list.
            List<String> entitys = getAllJoinEntitys(queryEntityType);

            // The main id is selected as plain "id" and each join as "alias.id", for example
            // aliases m and e give "id,e.id". The row loop reads values back under exactly these
            // keys.
            List<String> selectFields = new LinkedList<>();
            entitys.forEach(en -> {
                if (en.equals(mainEntityId)) {
                    selectFields.add("id");
                } else {
                    selectFields.add(en + ".id");
                }
            });

            long loadStart = System.currentTimeMillis();

            //使用主键集合过滤
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", pkids)};
            // The export's list filters are kept and the batch id filter is appended, so a row
            // must pass both.
            List<QFilter> allQFilters = MethodUtil.arrayToList(exportContext.getListFilters());
            allQFilters.addAll(MethodUtil.arrayToList(qFilters));//加上主键过滤集合

            DataSet queryDataSet = exportContext.getTplQueryEntityType().getQueryDataSet(String.join(",", selectFields), allQFilters.toArray(new QFilter[0]), "id");
            List<Map<String, Map<Object, DynamicObject>>> dataList = new LinkedList<>();

            // dataItemMap starts as a placeholder that is never added to dataList. Because lastId
            // starts as null, the first row always replaces it. entityIdsMap collects every
            // distinct id per alias for the bulk load.
            Map<String, Map<Object, DynamicObject>> dataItemMap = Maps.newHashMapWithExpectedSize(6);
            Map<String, Set<Object>> entityIdsMap = Maps.newHashMapWithExpectedSize(6);
            Object lastId = null;
            // The joined query gives one row per main/child combination. A new item starts only
            // when the main id differs from the previous row; ordering by the main id keeps the
            // rows of one bill adjacent.
            while (queryDataSet.hasNext()) {
                Row next = queryDataSet.next();
                Object id = next.get("id");// 主实体id

                // Main ids also go into the load set, so main objects are loaded in the same pass
                // as the joined ones.
                Set<Object> ids = entityIdsMap.computeIfAbsent(mainEntityId, val -> new HashSet<>(16));
                ids.add(id);

                if (!id.equals(lastId)) {
                    dataItemMap = Maps.newHashMapWithExpectedSize(6);
                    dataList.add(dataItemMap);
                    //一张单据一行数据
                    lastId = id;
                    Map<Object, DynamicObject> objectMap = dataItemMap.computeIfAbsent(mainEntityId, val -> Maps.newHashMapWithExpectedSize(16));
                    // Values start as null placeholders; fillDynamicObject later swaps in the
                    // loaded objects.
                    objectMap.put(lastId, null);
                }

                for (String entityId : entitys) {
                    if (entityId.equals(mainEntityId)) {
                        continue;
                    }
                    Object entId = next.get(entityId + ".id");
                    // A row with an empty id for a join adds nothing for that alias. Repeated
                    // child ids within one item collapse, because they are map keys.
                    if (!ObjectUtils.isEmpty(entId)) {
                        Set<Object> childIds = entityIdsMap.computeIfAbsent(entityId, val -> new HashSet<>(16));
                        childIds.add(entId);

                        Map<Object, DynamicObject> objectMap = dataItemMap.computeIfAbsent(entityId, val -> Maps.newHashMapWithExpectedSize(16));
                        objectMap.put(entId, null);
                    }
                }
            }
            // The data set is closed before the bulk load. It is not closed when an exception is
            // thrown while reading it.
            queryDataSet.close();

            // 批量加载，按照实体一次load掉
            Map<Object, DynamicObject> loadDynamicObject = loadDynamicObject(entityIdsMap);

            // The measured time runs from just before the query to the end of the bulk load, and
            // is fed to the suggester.
            long spense = System.currentTimeMillis() - loadStart;
            dispatcher.getSuggester().addExpenseTimes(spense);

            //填充结果到数据集中
            fillDynamicObject(loadDynamicObject, dataList);

            //APP扩张：查询结果后传递查询的数据结果集，查询的加载数据结果可能为空
            AfterQueryDataEventArgs args = new AfterQueryDataEventArgs(exportContext);
            args.setQueryDataList(dataList);
            UserExportPluginEngine.fireUserPluginEvent(dispatcher.getExportStart(), "afterQueryData", args);

            // A plugin may set the list to null. It is replaced by an empty list, so nothing is
            // queued.
            if (args.getQueryDataList() == null) {
                args.setQueryDataList(new ArrayList<>(0));
            }
            args.getQueryDataList().forEach(item -> {
                //存放最终结果集
                if ("MEMS".equalsIgnoreCase(entitytype)) {
                    // Only MEMS and MESS queue output. Here each object of each entity in an item
                    // becomes one bill; an object is null when its id did not load.
                    item.forEach((key, val) -> val.values().forEach(data -> {
                        MEMSExportBillData billData = new MEMSExportBillData();
                        billData.setData(data);
                        billData.setEntityId(key);

                        dispatcher.putToOutQueue(billData, MCConfigConstant.MAX_PUT_QUEUE_RETRY_TIMES);
                    }));
                } else if ("MESS".equalsIgnoreCase(entitytype)) {
                    // For MESS, one bill is queued per item. Each alias maps to an array of its
                    // objects in the id map's iteration order, and an entry is null where an id
                    // did not load.
                    MESSExportBillData billData = new MESSExportBillData();
                    Map<String, DynamicObject[]> map = Maps.newHashMapWithExpectedSize(6);
                    item.forEach((key, val) -> {
                        map.put(key, val.values().toArray(new DynamicObject[0]));
                    });
                    billData.setEntityData(map);
                    billData.setEntityId(exportContext.getMainEntityType().getName());
                    dispatcher.putToOutQueue(billData, MCConfigConstant.MAX_PUT_QUEUE_RETRY_TIMES);
                }
            });
        } catch (Throwable e) {
            // Any failure is logged, written to the export's error log, and the main thread is
            // interrupted. call still returns null.
            log.error(e);
            dispatcher.getExportStart().writeErrorLog(e);
            //执行任务的过程中发生了未知异常，主动让主线程尽快终止
            dispatcher.interruptMainThread();
        } finally {
            // This runs after success or failure. It records the elapsed time, releases the
            // serial-model permit only in serial mode, then lowers the counter and releases the
            // child-thread permit.
            dispatcher.getExportStart().getMonitor().addExpenseStatistics(DataLoadByQueryCfgTask.class, System.currentTimeMillis() - start, false);
            if (dispatcher.getExportStart().getExportContext().isSerialModel()) {
                dispatcher.getSerialModelSemaphore().release();
            }

            childThreadMonitor.getAndDecrement();
            dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    /**
     * Loads each alias's id set with one loadDynamicObjectArray call. All results go into a single
     * map keyed by primary key value across every entity; ids that do not load are simply absent.
     */
    private Map<Object, DynamicObject> loadDynamicObject(Map<String, Set<Object>> entityIdsMap) {
        Map<Object, DynamicObject> dysMap = Maps.newHashMapWithExpectedSize(16);
        entityIdsMap.forEach((key, val) -> {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(key);
            DynamicObject[] objectArray = helper.loadDynamicObjectArray(val.toArray());
            for (DynamicObject obj : objectArray) {
                dysMap.put(obj.getPkValue(), obj);
            }
        });

        return dysMap;
    }

    /**
     * computeIfAbsent treats a null placeholder as absent. Each id therefore gets its loaded
     * object, or stays null when the load map has no entry for it. No keys are added, so walking
     * keySet while doing this does not change it.
     */
    private void fillDynamicObject(Map<Object, DynamicObject> loadDynamicObject, List<Map<String, Map<Object, DynamicObject>>> dataList) {
        dataList.forEach(item -> {
            item.forEach((key, val) -> {
                val.keySet().forEach(id -> {
                    val.computeIfAbsent(id, va -> loadDynamicObject.get(id));
                });
            });
        });
    }

    /**
     * Returns the query entity's own alias followed by each join alias. The first element is what
     * call compares against the main entity name.
     */
    private List<String> getAllJoinEntitys(QueryEntityType queryEntityType) {
        List<String> list = new LinkedList<>();
        list.add(queryEntityType.getEntityAlias());
        queryEntityType.getJoinEntitys().forEach(en -> {
            list.add(en.getAlias());
        });
        return list;
    }
}
