/*
 * Imports spreadsheet rows into one entry grid of an open form. start marks the task as running in
 * the "hies" app cache, then runs a parser and a validator on a two-thread pool that share the
 * bounded parserQueue and open a two-count latch when they finish. Batches that pass validation
 * collect in successRowData through putToSuccessDataList. After the latch opens, backFillData
 * writes those rows into the form model: a row whose unique-field key matches existing rows
 * updates them, and any other row creates a new entry row. end then closes the pool, stores the
 * result in the cache, and either builds an error report or deletes the local temp file.
 */
package kd.hrmp.hies.entry.core.init;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.parse.EntryParser;
import kd.hrmp.hies.entry.core.parse.EntryReporter;
import kd.hrmp.hies.entry.core.validate.EntryDataValidateManager;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class EntryImportStarter {
    /**
     * Shared with the parser, validator and reporter, which all receive this starter; it holds the
     * form view, entry metadata, counters and the import log.
     */
    private EntryImportContext importContext;
    private ThreadPool pool;
    /**
     * Holds parsed rows until they are drained; its capacity of 3000 is set in the constructor.
     */
    private LinkedBlockingQueue<ImportBillData> parserQueue;
    /**
     * Numbers each non-empty batch drained from the queue, starting at 0.
     */
    private AtomicInteger batchIndex = new AtomicInteger(0);
    /**
     * Rows with no recorded row error; backFillData reads this list only after both pool tasks
     * have signalled the latch.
     */
    private List<ImportBillData> successRowData = new LinkedList<>();

    /**
     * Volatile because the pool threads and the calling thread read these flags; end sets
     * isStoped, so backFillData skips work if a stop came first.
     */
    private volatile boolean isStoped = false;
    private volatile boolean isEnd = false;
    /**
     * The count of 2 matches the two tasks submitted in start; wait2End returns only after
     * notifyWhenEnd has been called twice.
     */
    private CountDownLatch latch = new CountDownLatch(2);
    private static final Log LOGGER = LogFactory.getLog(EntryImportStarter.class);

    public EntryImportStarter(EntryImportContext importContext) {
        this.importContext = importContext;
        this.parserQueue = new LinkedBlockingQueue<>(3000);
        // The pool name carries the request trace id, and its two threads let the parser and the
        // validator run at the same time.
        this.pool = ThreadPools.newFixedThreadPool(EntryImportStarter.class.getSimpleName() + RequestContext.get().getTraceId(), 2);
    }

    public LinkedBlockingQueue<ImportBillData> getParserQueue() {
        return parserQueue;
    }

    public EntryImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(EntryImportContext importContext) {
        this.importContext = importContext;
    }

    public boolean isStoped() {
        return isStoped;
    }

    public void setStoped(boolean stoped) {
        isStoped = stoped;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    /**
     * Moves at most 1000 rows into the caller's list and returns -1 when none were available,
     * otherwise the next batch index. Example: with 2500 rows queued, the calls return 0 (1000
     * rows), 1 (1000), 2 (500), then -1.
     */
    public int drainDataFromParseQueue(List<ImportBillData> tempBillDataList) {
        int count = this.parserQueue.drainTo(tempBillDataList, 1000);
        if (count == 0) {
            return -1;
        }

        return batchIndex.getAndIncrement();
    }

    /**
     * 累计已完成数量，并收集没有错误记录的行数据
     *
     * @param currBatchIndex 当前批次
     * @param tempBillDataList 当前批次数据
     */
    public void putToSuccessDataList(int currBatchIndex, List<ImportBillData> tempBillDataList) {
        // Every row in the batch counts as finished, including rows removed below for having
        // errors.
        this.importContext.getFinishedBillCount().getAndAdd(tempBillDataList.size());

        // Errors are keyed by each row's start index for the current sheet; a null map means the
        // sheet has no errors, so every row is kept.
        Map<Integer, ImportRowErrorLog> errorMap = this.importContext.getImportLog().getRowErrors().getOrDefault(this.importContext.getSheetName(), null);

        Iterator<ImportBillData> iterator = tempBillDataList.iterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            if (errorMap == null || !errorMap.containsKey(next.getStartIndex())) {
                continue;
            }
            // Removes rows from the caller's list in place, so after the call that list holds only
            // the rows that are added below.
            iterator.remove();
        }

        successRowData.addAll(tempBillDataList);
    }

    public void start() throws Exception {
        this.importContext.setMainTread(Thread.currentThread());
        LOGGER.info("ImportStart_start.");
        // The status key must read "run" before the tasks start, because updateEntryModel and
        // collectAppCacheData both treat "stop" under that key as a user stop.
        initImportStatus();

        LOGGER.info("EntryImportStarter initImportStatus:2");
        EntryParser parser = new EntryParser(this);
        pool.submit(parser);

        EntryDataValidateManager validateManager = new EntryDataValidateManager(this, "1");
        pool.submit(validateManager);

        // Blocks until both tasks have signalled, so the back fill sees the complete
        // successRowData.
        wait2End();
        LOGGER.info("EntryImportStarter wait2End:3");

        backFillData();
        LOGGER.info("EntryImportStarter fillBackData:4");

        // Evaluated after the back fill, so combo conversion errors written to the row log during
        // backFillData also trigger a report.
        boolean needReport = needReport();
        end(needReport, false, null);

        LOGGER.info("ImportStart_end.");
    }

    private boolean needReport() {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = this.importContext.getImportLog().getRowErrors();
        // True as soon as any sheet has an entry in the row-error map.
        return !CollectionUtils.isEmpty(rowErrors);
    }

    private void backFillData() {
        /* 数据已停止 */
        if (isStoped()) {
            LOGGER.info("EntryImportStarter fillBackData(task={}) has been suspended by user", this.importContext.getTaskid());
            return;
        }

        /* 回填队列为空 */
        if (successRowData.size() == 0) {
            LOGGER.info("EntryImportStarter fillBackData(task={}) storeQueue is empty", this.importContext.getTaskid());
            return;
        }

        Map<String, EntityType> entityTypes = this.importContext.getEntityType().getAllEntities();
        // The entry is looked up by entry key among all entities of the form's type; if it is
        // absent, nothing is written to the model.
        EntityType entityType = entityTypes.getOrDefault(this.importContext.getEntryKey(), null);
        if (entityType == null) {
            LOGGER.info("EntryImportStarter fillBackData(task={}) entity type is null", this.importContext.getTaskid());
            return;
        }

        LOGGER.info("EntryImportStarter.backFillData,successRowData size:{}", successRowData.size());
        BeforeBackFillDataEventArgs beforeArgs = new BeforeBackFillDataEventArgs(this.importContext);
        beforeArgs.setRowData(successRowData);
        HREntryImpPluginEngine.fireImptPluginEvent(this, "beforeBackFillData", beforeArgs);

        IDataModel model = this.importContext.getFormView().getModel();

        // 处理分录
        model.beginInit();
        updateEntryModel(entityType, model);
        model.endInit();
        this.importContext.getFormView().updateView( this.importContext.getEntryKey());

        AfterBackFillDataEventArgs afterArgs = new AfterBackFillDataEventArgs(this.importContext);
        HREntryImpPluginEngine.fireImptPluginEvent(this, "afterBackFillData", afterArgs);
    }

    private void updateEntryModel(EntityType entityType, IDataModel model) {
        // Accepts only rows with no recorded errors. Each one either updates the matching existing
        // rows or appends a new row, and it adds to the import and success counters and to the
        // cached progress.
        IHRAppCache cache = HRAppCache.get("hies");
        String entryKey = this.importContext.getEntryKey();
        DynamicObjectCollection currDataCollection = model.getEntryEntity(entryKey);
        Map<String, Map<String, Object>> comboItems = new HashMap<>();
        // Builds, per combo field, a map from each item's caption in the current locale to its
        // stored value; getFieldValue uses it to turn imported captions into values.
        this.importContext.getEntryAllFields().values().forEach(prop -> {
            if (prop instanceof ComboProp) {
                Map<String, Object> itmes = new HashMap<>(16);
                comboItems.put(prop.getName(), itmes);
                ComboProp comboProp = (ComboProp) prop;
                for (ValueMapItem item : comboProp.getComboItems()) {
                    itmes.put(item.getName().getLocaleValue(), item.getValue());
                }
            }
        });
        List<String> uniqueFields = this.importContext.getUniqueFields();
        Map<String, List<DynamicObject>> currDataMap = Maps.newHashMapWithExpectedSize(currDataCollection.size());
        // Builds a key for each existing row by appending every unique field's value plus "&".
        // Base data adds its number and, unless the F7 import format is "number", its name; dates
        // add epoch millis; empty strings add nothing. For example, code "A01" and a date of 1000
        // ms give "A01&1000&".
        currDataCollection.forEach(row -> {
            StringBuilder sb = new StringBuilder();
            uniqueFields.forEach(uniqueField -> {
                String tmpField = uniqueField;
                // When the row lacks the field under that name, "id" is retried as entryKey +
                // ".id", and a name ending in ".id" is retried as plain "id".
                if (!row.containsProperty(tmpField)) {
                    if (uniqueField.equals("id")){
                        tmpField = entryKey + '.' + "id";
                    } else if (uniqueField.endsWith(".id")){
                        tmpField = "id";
                    }

                }
                if (!row.containsProperty(tmpField)) {
                    LOGGER.error("uniqueFields_not_exist_tmpField:{}", tmpField);
                    // Returning from the lambda skips only this unique field, not the whole row.
                    return;
                }
                Object value = row.get(tmpField);
                if (value instanceof DynamicObject) {
                    DynamicObject obj = (DynamicObject) value;
                    // The number and name property names are looked up under the unconverted
                    // unique field name.
                    Map<String, Object> map = this.importContext.bdFieldMainPropName.get(uniqueField);
                    String numberField = (String) map.get("number");
                    String nameField = (String) map.get("name");
                    if (StringUtils.isNotEmpty(numberField)) {
                        sb.append(obj.getString(numberField)).append("&");
                    }
                   String bdformat = EntryImportUtil.getF7ImptBaseDataFormat(this.importContext,tmpField);
                    if (StringUtils.isNotEmpty(nameField) && !"number".equalsIgnoreCase(bdformat)) {
                        sb.append(obj.getString(nameField)).append("&");
                    }
                } else if (value instanceof Date) {
                    sb.append(((Date) value).getTime()).append("&");
                } else {
                    String strValue = row.getString(tmpField);
                    if (StringUtils.isNotEmpty(strValue)) {
                        sb.append(strValue).append("&");
                    }
                }
            });
            String key = sb.toString();
            // Rows whose key is empty are never stored, so no imported row can match them; several
            // rows may share one key, and each of them is then updated.
            if (StringUtils.isNotEmpty(key)) {
                List<DynamicObject> entries = currDataMap.computeIfAbsent(key, k -> new LinkedList<>());
                entries.add(row);
            }
        });

        int rowNumber = 0;
        LOGGER.info("EntryImportStarter.updateEntryModel,successRowData size:{}", successRowData.size());
        for (ImportBillData billData : successRowData) {
            // 任务终止
            String status = cache.get(MethodUtil.getTaskCachePath(this.importContext.getTaskid(), ImportCacheKeyType.IMPORT, "status"), String.class);
            if (HRStringUtils.equals("stop", status)) {
                Map<String, Object> result = Maps.newHashMapWithExpectedSize(6);
                result.put("userHasTerminator", "true");
                result.put("successedBillCount", this.importContext.getFinishedImportCount());
                result.put("totalBillCount", this.importContext.getTotalBillCount());
                result.put("finishedBillCount", this.importContext.getFinishedImportCount());
                result.put("needReport", false);
                result.put("userEndTime", String.valueOf(System.currentTimeMillis()));
                cache.put(MethodUtil.getTaskCachePath(this.importContext.getTaskid(), ImportCacheKeyType.IMPORT, "result"), result);
                // 终止
                return;
            }

            // Rows without a JSON object under the entry key are skipped without being counted.
            JSONObject importData = (JSONObject) billData.getData().getOrDefault(entryKey, null);
            if (importData == null) {
                LOGGER.info("EntryImportStarter handleAllData billDataList data null");
                continue;
            }

            StringBuilder str = new StringBuilder();
            // Builds the imported row's key in the same shape as the existing-row keys, so equal
            // values match. Id fields are read from entryKey_id. Timestamps add millis, like
            // Date.getTime on the other side. A JSON object without main-property settings adds
            // its text in the request language.
            uniqueFields.forEach(field -> {
                if ("id".equalsIgnoreCase(field) || field.endsWith(".id")) {
                    field = entryKey + '_' + "id";
                }
                Object val = importData.get(field);
                if (val instanceof JSONObject) {
                    JSONObject obj = (JSONObject) val;
                    Map<String, Object> map = this.importContext.bdFieldMainPropName.get(field);
                    if (ObjectUtils.isNotEmpty(map)) {
                        String numberField = (String) map.get("number");
                        String nameField = (String) map.get("name");
                        if (StringUtils.isNotEmpty(numberField)) {
                            str.append(obj.getString(numberField)).append("&");
                        }
                        String bdformat = EntryImportUtil.getF7ImptBaseDataFormat(this.importContext,field);
                        if (StringUtils.isNotEmpty(nameField) && !"number".equalsIgnoreCase(bdformat)) {
                            str.append(obj.getString(nameField)).append("&");
                        }
                    } else {
                        String langVal = obj.getString(RequestContext.get().getLang().toString());
                        str.append(langVal).append("&");
                    }

                } else if (val instanceof Timestamp) {
                    str.append(((Timestamp) val).getTime()).append("&");
                } else {
                    String strValue = importData.getString(field);
                    if (StringUtils.isNotEmpty(strValue)) {
                        str.append(strValue).append("&");
                    }
                }
            });

            List<DynamicObject> updateDynObjs = currDataMap.get(str.toString());
            // The import count rises before countProgress reads it, so the progress includes this
            // row.
            this.importContext.addImportCount();
            countProgress(cache);
            if (!CollectionUtils.isEmpty(updateDynObjs)) {
                updateEntry(updateDynObjs, importData, billData, comboItems);
            } else {
                // createNewEntryRow returns the new row's index, which every setValue below
                // targets.
                rowNumber = model.createNewEntryRow(entryKey);
                Iterator<Map.Entry<String, IDataEntityProperty>> iterator = this.importContext.getEntryAllFields().entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, IDataEntityProperty> next = iterator.next();
                    IDataEntityProperty field = next.getValue();
                    Object val = getFieldValue(next.getKey(), comboItems, importData, field, billData);

                    // Large-text values come back as a map holding the field and its "_tag"
                    // companion, and each key is set separately.
                    if (field instanceof LargeTextProp) {
                        Map<String, Object> result = (Map<String, Object>) val;
                        if (result != null) {
                            final int finalEntryRowCount = rowNumber;
                            result.entrySet().forEach(item -> {
                                model.setValue(item.getKey(),item.getValue(),finalEntryRowCount);
                            });
                        }
                    } else {
                        // A null value leaves the new row's default in place; a missing time field
                        // arrives as "-1", which is not null and is set.
                        if (val != null) {
                            model.setValue(next.getKey(),val,rowNumber);
                        }
                    }
                }
                // The created row is fetched from either model type so that it can be marked as
                // business-changed.
                DynamicObject entryEntity = null;
                if (model instanceof FormDataModel){
                    entryEntity = ((FormDataModel) model).getEntryEntity(entryKey, rowNumber);
                } else {
                    entryEntity = ((BillModel) model).getEntryEntity(entryKey,rowNumber);
                }
                entryEntity.getDataEntityState().setBizChanged(true);
                entryEntity.getDataEntityState().setBizChangeFlags(new long[]{1L});
            }

            // Counts updated and newly created rows alike.
            this.importContext.getSuccessBillCount().getAndIncrement();
        }

    }

    /**
     * 计算导入进度
     *
     * @param cache
     */
    private void countProgress(IHRAppCache cache) {
        // Writes progress only when the finished count is a multiple of 10, as an integer percent
        // of the total rows. Example: 30 of 120 rows gives 30 * 100 / 120 = 25.
        int finishedImportCount = this.importContext.getFinishedImportCount();
        if (finishedImportCount % 10 == 0) {
            Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
            int total = this.importContext.getTotalRowCount();
            int progress = finishedImportCount * 100 / total;
            data.put("progress", progress);
            cache.put(MethodUtil.getTaskCachePath(this.importContext.getTaskid(), ImportCacheKeyType.IMPORT, "processing"), data);
        }
    }

    /**
     * Turns one imported cell into the form the model's setValue expects, chosen by the property
     * type.
     */
    private Object getFieldValue(String fieldName, Map<String, Map<String, Object>> comboItems, JSONObject importData, IDataEntityProperty field, ImportBillData billData) {
        Object fieldData = importData.get(fieldName);
        if (fieldData == null) {
            // A missing time value becomes "-1" instead of null; updateEntry relies on containsKey
            // to keep this from changing rows that lack the field.
            if (field instanceof TimeProp) {
                // 时间字段为空时返回默认值-1
                return "-1";
            }
            return null;
        }
        Object returnVal = null;
        if (field instanceof ComboProp) {
            // Combo captions are split on the full-width comma "，" first, otherwise on ",", and
            // the mapped values are joined with ",". A single caption with no match writes a row
            // error and yields null.
            if (!comboItems.isEmpty() && comboItems.containsKey(field.getName())) {
                // 将下拉项名称转换为对应的value值
                Map<String, Object> fieldVal = comboItems.get(field.getName());
                String comboVal = fieldData.toString();
                if (comboVal.contains("，")) {
                    List<String> list = getComboValue(fieldVal, comboVal, "，", billData, fieldName);
                    returnVal = String.join(",", list);
                } else if (comboVal.contains(",")) {
                    List<String> list = getComboValue(fieldVal, comboVal, ",", billData, fieldName);
                    returnVal = String.join(",", list);
                } else {
                    returnVal = fieldVal.get(fieldData);
                    if (ObjectUtils.isEmpty(returnVal)) {
                        String cell = this.importContext.getCellIndexOfEntities().get(fieldName);
                        String msg = String.format(ResManager.loadKDString("%1$s列值%2$s填写错误，请检查。", HiesEntryRes.EntryImportStarter_1.resId(), "hrmp-hies-entry"), cell, fieldData);
                        this.importContext.getImportLog().writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), msg);

                    }
                }
            }
        } else if (field instanceof MulBasedataProp) {
            // Keeps the "id" of each element of the JSON array that has one, and returns them as
            // an Object array.
            returnVal = ((JSONArray) fieldData).stream()
                    .filter(ele -> ((JSONObject) ele).containsKey("id"))
                    .map(ele -> ((JSONObject) ele).get("id"))
                    .collect(Collectors.toList())
                    .toArray();
        } else if (field instanceof BasedataProp) {
            returnVal = ((JSONObject) fieldData).get("id");
        } else if (field instanceof TimeProp) {
            // Time values arrive as LocalTime and are stored as seconds since midnight. Example:
            // 08:30:15 gives 8*3600 + 30*60 + 15 = 30615.
            LocalTime localTime = (LocalTime) fieldData;
            returnVal = localTime.getHour() * 60 * 60 + localTime.getMinute() * 60 + localTime.getSecond();
        } else if (field instanceof LargeTextProp) {
            Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
            result.put(fieldName, fieldData);
            Object fieldDataTag = importData.get(fieldName + "_tag");
            result.put(fieldName + "_tag", fieldDataTag);
            returnVal = result;
        } else if (field instanceof AdminDivisionProp) {
            // Uses the part after "##" only when the value splits into exactly two parts; any
            // other shape yields null.
            String[] split = StringUtils.split((String) fieldData, "##");
            if (split.length == 2) {
                returnVal = split[1];
            }

        } else {
            returnVal = fieldData;
        }

        return returnVal;
    }

    /**
     * Maps each caption to its combo value in order. An unknown caption writes a row error and is
     * dropped. Example: "A,X,B" with X unknown returns the values of A and B and logs one error
     * for X.
     */
    private List<String> getComboValue(Map<String, Object> fieldVal, String comboVal, String dot, ImportBillData billData, String fieldName) {
        List<String> list = Lists.newArrayListWithExpectedSize(fieldVal.size());
        String[] split = comboVal.split(dot);
        for (String str : split) {
            String val = (String) fieldVal.get(str);
            if (Objects.nonNull(val)) {
                list.add(val);
            } else {
                String cell = this.importContext.getCellIndexOfEntities().get(fieldName);
                String msg = String.format(ResManager.loadKDString("%1$s列值%2$s填写错误，请检查。", HiesEntryRes.EntryImportStarter_1.resId(), "hrmp-hies-entry"), cell, str);
                this.importContext.getImportLog().writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), msg);
            }
        }
        return list;
    }


    /**
     * An interrupt is logged and swallowed, so start continues into the back fill.
     */
    private void wait2End() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            LOGGER.error("wait2End interrupted by something.", e);
        }
    }

    /**
     * Each call lowers the latch by one, and the second call releases wait2End.
     */
    public void notifyWhenEnd() {
        latch.countDown();
    }

    /**
     * Setting isStoped first tells any code that polls it that the import is over before the pool
     * is closed and the result is stored.
     */
    public void end(boolean needReport, boolean sysTerminator, Throwable ee) {
        this.isStoped = true;

        // 关闭线程池
        this.pool.close();

        // 保存导入结果信息至应用级缓存
        this.collectAppCacheData(needReport, sysTerminator, ee);

        if (needReport) {
            new EntryReporter(this).genReport();
        } else {
            // 删除本地临时文件
            try {
                // A failed delete is only logged, so end still completes.
                ImportFileUtil.deleteLocalTempFile(this.importContext.getFileLocalPath());
            } catch (Throwable e) {
                LOGGER.error(e);
            }
        }

        LOGGER.info("ImportStart_normally_finished!");
    }

    private void collectAppCacheData(boolean needReport, boolean sysTerminator, Throwable ee) {
        IHRAppCache cache = HRAppCache.get("hies");
        // Under "stop", this method writes neither a result nor a system error row.
        String status = cache.get(MethodUtil.getTaskCachePath(this.importContext.getTaskid(), ImportCacheKeyType.IMPORT, "status"), String.class);
        if (HRStringUtils.equals("stop", status)) {
            return;
        }

        String key = MethodUtil.getTaskCachePath(this.importContext.getTaskid(), ImportCacheKeyType.IMPORT, "result");
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        result.put("successedBillCount", this.importContext.getSuccessBillCount().get());
        result.put("totalBillCount", this.importContext.getTotalBillCount());
        // This reports the finished row count from the context, not finishedBillCount.
        result.put("finishedBillCount", this.importContext.getFinishedRowCount());
        result.put("needReport", needReport);
        result.put("userEndTime", String.valueOf(System.currentTimeMillis()));
        result.put("entryKey", this.importContext.getEntryKey());
        result.put("sysTerminator", sysTerminator);
        cache.put(key, result);

        // On a system abort, the formatted exception is logged as a row error one row below the
        // context's start row, under the entry name; a failure here is only logged.
        if (sysTerminator) {
            try {
                String errMsg = HIESUtil.formatException(ee);
                int row = this.importContext.getStartRowNum() + 1;
                String entryName = this.importContext.getEntryName();
                this.importContext.getImportLog().writeRowLog(entryName, row, row, errMsg);
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }
    }

    private void initImportStatus() throws Exception {
        IHRAppCache cache = HRAppCache.get("hies");
        cache.put(MethodUtil.getTaskCachePath(this.importContext.getTaskid(), ImportCacheKeyType.IMPORT, "status"), "run");
    }

    private void updateEntry(List<DynamicObject> updateDynObjs, JSONObject importData, ImportBillData billData, Map<String, Map<String, Object>> comboItems) {
        IDataModel model = this.importContext.getFormView().getModel();

        updateDynObjs.forEach(updateDynObj -> {
            // seq is one-based and model rows are zero-based, so seq 3 targets row index 2.
            int rowNumber = updateDynObj.getInt("seq") - 1;
            Iterator<Map.Entry<String, IDataEntityProperty>> iterator = this.importContext.getEntryAllFields().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, IDataEntityProperty> next = iterator.next();
                IDataEntityProperty field = next.getValue();
                Object val = getFieldValue(next.getKey(), comboItems, importData, field, billData);
                // On update, an empty converted value clears the field only when the imported data
                // carries that key. Fields absent from the import keep their current value, time
                // fields too, although their missing value converts to "-1".
                if (ObjectUtils.isEmpty(val) || field instanceof TimeProp && !importData.containsKey(next.getKey())) {
                    if (importData.containsKey(next.getKey())) {
                        model.setValue(next.getKey(), null, rowNumber);
                    }
                } else {
                    if (field instanceof LargeTextProp) {
                        Map<String, Object> result = (Map<String, Object>) val;
                        if (result != null) {
                            result.entrySet().forEach(item -> {
                                model.setValue(item.getKey(), item.getValue(), rowNumber);
                            });
                        }

                    } else {
                        model.setValue(next.getKey(), val, rowNumber);
                    }
                }
            }
        });
    }
}
