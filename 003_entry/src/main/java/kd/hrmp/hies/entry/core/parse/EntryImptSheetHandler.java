/*
 * Parses an entry-import sheet row by row, turning each data row into one ImportBillData placed on
 * the starter's parser queue. The rows before the data are read for setup. Row 0 tells whether a
 * leading error column exists, row 1 maps entity keys to column sets, row 3 gives the field key of
 * each column, and the row just above the start row gives column names; the column maps are stored
 * in the import context. Each data row becomes a JSON object keyed by entity and then by field,
 * with base data cells split into number and name parts. A row's bill is queued when the next row
 * arrives or when the document ends, after the afterParseBillData plugin event is fired.
 */
package kd.hrmp.hies.entry.core.parse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hrmp.hies.entry.common.plugin.impt.AfterParseBillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

public class EntryImptSheetHandler extends SheetHandler {
    private static final Log LOGGER = LogFactory.getLog(EntryImptSheetHandler.class);
    /**
     * 子实体关联列数
     */
    private final Map<String, Set<Integer>> entryToColNum = new HashMap<>();
    /**
     * 系统参数-指示空值标识符.
     */
    private final String setNullIdentify;
    /**
     * Column index to field key, taken from row 3; data rows rely on it having been read first.
     */
    private Map<Integer, String> fieldNumRow;
    /**
     * Keys of single-valued base data fields, filled on row 0 and used when splitting number##name
     * cells.
     */
    private Set<String> allBaseDataFieldKeys = new HashSet<>();
    /**
     * Keys of multi-valued base data fields, whose cells hold comma-separated items.
     */
    private Set<String> allMulBaseDataFieldKeys = new HashSet<>();
    /**
     * Sequence number given to each queued bill; starts at 1 and rises only after a successful
     * offer.
     */
    private int billIndex = 1;
    /**
     * One-based sheet row of the pending bill; start and end are always equal, one row per bill.
     */
    private int startIndex = 0;
    private int endIndex = 0;
    /**
     * The row being built, keyed by entity key then field key; emitted as a bill when the next row
     * or the document end arrives.
     */
    private JSONObject data;
    /**
     * Source of the import context and the parser queue used throughout.
     */
    private EntryImportStarter entryImportStarter;
    /**
     * 当前数据主实体number
     */
    private String curMainEntityNum;

    public EntryImptSheetHandler(EntryImportStarter entryImportStarter) {
        this.entryImportStarter = entryImportStarter;
        // Reads the system parameter record once per handler: the null-marker string and whether
        // disabled data may be imported.
        DynamicObject sysParamsDy = new HRBaseServiceHelper("hies_diaesysparam").queryOriginalOne("setnullparam,importdisable", new QFilter[0]);
        if (sysParamsDy != null) {
            this.setNullIdentify = sysParamsDy.getString("setnullparam");
            entryImportStarter.getImportContext().setAllowDisableData(sysParamsDy.getBoolean("importdisable"));
        } else {
            // With no parameter record, the marker falls back to an empty string and the
            // allow-disable setting in the context is left unchanged.
            this.setNullIdentify = "";
        }
    }

    @Override
    public void handleRow(SheetHandler.ParsedRow currentRow) {
        int currRowNum = currentRow.getRowNum();
        try {
            // Index of the column-name row, one above the first data row: start row 6 gives 5. The
            // checks run in order, so rows 0, 1 and 3 take their own branches first.
            int dataIndex = entryImportStarter.getImportContext().getStartRowNum() - 1;
            if (currRowNum == 0) {
                // Every bill takes the main form id as its entity number.
                curMainEntityNum = entryImportStarter.getImportContext().getMainFormId();
                EntryImportUtil.getAllBDFieldKeys(entryImportStarter.getImportContext().getEntryAllFields().values(), allBaseDataFieldKeys, allMulBaseDataFieldKeys);
                // An empty first header cell marks a sheet that already has a leading error
                // column; column 0 is then skipped in data rows.
                if (StringUtils.isEmpty(HIESUtil.getSplitValue(currentRow.get(0)))) {
                    entryImportStarter.getImportContext().setHasErrorRow(true);
                }
            } else if (currRowNum == 1) {
                handleEntityRow(currentRow);
            } else if (currRowNum == 3) {
                this.fieldNumRow = currentRow.getData();
                // Zero-based column indexes are shifted by 1, or by 2 when there is no error
                // column, to match the import-result column the failed-row workbook adds in front.
                int offSet = entryImportStarter.getImportContext().isHasErrorRow() ? 1 : 2;
                HashMap<String, String> map = Maps.newHashMapWithExpectedSize(fieldNumRow.size());
                fieldNumRow.forEach((key, value) -> map.put(value, HIESUtil.tranDecimalToBase26(key + offSet)));
                entryImportStarter.getImportContext().setCellIndexOfEntities(map);
            } else if (currRowNum == dataIndex) {
                int offSet = entryImportStarter.getImportContext().isHasErrorRow() ? 1 : 2;
                HashMap<String, String> map = Maps.newHashMapWithExpectedSize(currentRow.getData().size());
                // Reverse direction from row 3: column letter to the column's display name.
                currentRow.getData().forEach((key, value) -> map.put(HIESUtil.tranDecimalToBase26(key + offSet), value));
                entryImportStarter.getImportContext().setCellNameIndexOfEntities(map);
            } else if (currRowNum > dataIndex) {
                handDataRow(currentRow);
                // Counts every parsed data row, while the bill count rises only when a bill is
                // queued.
                entryImportStarter.getImportContext().addParserCount();
            }
        } catch (Exception exception) {
            LOGGER.error("EntryImptSheetHandler.handleRow() error:", exception);
            // Errors are logged and rethrown unchanged, so the parse stops.
            throw exception;
        }
    }

    /**
     * 解析实体 获取字段对应的列
     */
    private void handleEntityRow(SheetHandler.ParsedRow row) {
        Map<Integer, String> entityRowData = row.getData();
        // Each cell gets its column set from getIntegerSetMap; when one entity key appears in
        // several cells their sets are merged, so {2,3} and {6} under one key become {2,3,6}.
        Map<Integer, Set<Integer>> int2Range = getIntegerSetMap(entityRowData);
        entityRowData.forEach((key, value) -> {
            String splitValue = HIESUtil.getSplitValue(value);
            Set<Integer> integers = int2Range.get(key);
            Set<Integer> lowerFieldSet;
            if (entryToColNum.get(splitValue) != null) {
                lowerFieldSet = entryToColNum.get(splitValue);
                integers.addAll(lowerFieldSet);
            }
            entryToColNum.put(splitValue, integers);
        });
    }

    /**
     * 解析数据 转化为对象
     * 行数据的键只是列号,需要根据Excel第四行的字段编号获取最终的字段标识
     */
    private void handDataRow(SheetHandler.ParsedRow row) {
        // 上一行已解析的数据先封装后再放入队列
        if (data != null && data.size() > 0) {
            // The previous row is emitted now; for consecutive rows this row's zero-based number
            // is the previous row's one-based number, so parsed row 7 is queued with start and end
            // 8 when row 8 arrives.
            startIndex = row.getRowNum();
            endIndex = startIndex;
            ImportBillData importBillData = new ImportBillData(curMainEntityNum, data, getCurrentSheetName(), billIndex, startIndex, endIndex, null);
            // Every bill is marked with the updateandnew operation type.
            importBillData.setOpType("updateandnew");
            // 解析单据数据后事件
            AfterParseBillDataEventArgs args = new AfterParseBillDataEventArgs(entryImportStarter.getImportContext());
            args.setData(importBillData);
            // Plugins receive the bill through args before it is queued.
            HREntryImpPluginEngine.fireImptPluginEvent(entryImportStarter, "afterParseBillData", args);
            putToOutQueue(importBillData);
        }
        data = new JSONObject();
        // 单据体的数据放一起 一行数据一个循环
        for (Map.Entry<Integer, String> entry : row.getData().entrySet()) {
            Integer index = entry.getKey();
            // With an error column, column 0 holds error text, not data.
            if (entryImportStarter.getImportContext().isHasErrorRow() && index == 0L) {
                continue;
            }
            // Finds the entity whose column set contains this column; a column of no entity is
            // filed under an empty-string key.
            Optional<Map.Entry<String, Set<Integer>>> optional = entryToColNum.entrySet().stream().filter(key ->
                    key.getValue().contains(index)).findFirst();
            String entityKey = optional.isPresent() ? optional.get().getKey() : "";

            // The entity object is created before the field key check, so a column without a field
            // key can still leave an empty entity object behind.
            JSONObject fieldLevelMap = (JSONObject) data.computeIfAbsent(entityKey, key -> new JSONObject());
            String fieldKey = fieldNumRow.get(index);

            if (StringUtils.isBlank(fieldKey)) {
                continue;
            }

            // 空值标识符转为null
            String rowValue = entry.getValue().equals(this.setNullIdentify) ? null : entry.getValue();
            // json封装
            rowConvertJson2(fieldLevelMap, fieldKey, rowValue);
        }
        // Kept for endDocument, which queues the last row with these values.
        startIndex = row.getRowNum() + 1;
        endIndex = startIndex;
    }

    private void rowConvertJson(JSONObject fieldLevelMap, String fieldKey, String rowValue) {
        if (fieldKey.contains(".")) {
            String[] split = fieldKey.split("\\.");
            String splitFirst = split[0];
            String splitSecond = split[1];
            if (!allMulBaseDataFieldKeys.contains(splitFirst) && allBaseDataFieldKeys.contains(splitFirst)) {
            }

            if (allMulBaseDataFieldKeys.contains(splitFirst)) {
                if (rowValue == null) {
                    fieldLevelMap.put(split[0], null);
                } else {
                    JSONArray map = new JSONArray();
                    Arrays.stream(rowValue.split(",")).forEach(part -> {
                        JSONObject item = new JSONObject();
                        item.put(splitSecond, part);
                        map.add(item);
                    });
                    JSONArray jobjs = (JSONArray) fieldLevelMap.get(splitFirst);
                    if (jobjs == null) {
                        fieldLevelMap.put(splitFirst, map);
                    } else {
                        JSONObject temp = new JSONObject();
                        temp.put(splitSecond, rowValue);
                        jobjs.add(temp);
                    }
                }
            } else {
                JSONObject map;
                if (fieldLevelMap.containsKey(splitFirst)) {
                    map = fieldLevelMap.getJSONObject(splitFirst);
                } else {
                    map = new JSONObject();
                }
                map.put(splitSecond, rowValue);
                fieldLevelMap.put(split[0], map);
            }
        } else {
            fieldLevelMap.put(fieldKey, rowValue);
        }
    }

    private void rowConvertJson2(JSONObject dataMap, String fieldKey, String rowValue) {
        EntryImportContext importContext = entryImportStarter.getImportContext();
        // The import format is looked up by the field's first-level key; only number_name triggers
        // the ## split below.
        String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext, MethodUtil.getLevelOneKey(fieldKey));
        if (fieldKey.contains(".")) {
            // Dotted keys go to putMulLevelDataMap whatever the format.
            putMulLevelDataMap(fieldKey, rowValue, dataMap);
        } else if (allBaseDataFieldKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) && "number_name".equalsIgnoreCase(baseDataFormat) && rowValue != null) {
            putBaseDataMap(rowValue, fieldKey, dataMap, importContext.getBdFieldMainPropName());
        } else if (allMulBaseDataFieldKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) && "number_name".equalsIgnoreCase(baseDataFormat) && rowValue != null) {
            // Multi base data cells hold comma-separated items, each number##name: D01##Sales,D02
            // yields two objects, the second with an empty name, and both carry $bdSplit because
            // the whole cell contains ##.
            String[] splits = rowValue.split(",");
            Map<String, Object> fieldProName = importContext.getBdFieldMainPropName().get(MethodUtil.getLevelOneKey(fieldKey));
            String realName = (String) fieldProName.get("name");
            String realNumber = (String) fieldProName.get("number");
            JSONArray tempArray = new JSONArray();
            for (String split : splits) {
                String[] temp = split.split("##");
                JSONObject tempJson = new JSONObject();
                tempJson.put(realNumber, temp[0]);
                tempJson.put(realName, temp.length > 1 ? temp[1] : "");
                if (rowValue.contains("##")) {
                    tempJson.put("$bdSplit", "##");
                }
                tempArray.add(tempJson);
            }
            dataMap.put(fieldKey, tempArray);
        } else {
            // Other fields, and null values, are stored as the raw string.
            dataMap.put(fieldKey, rowValue);
        }
    }

    private void putBaseDataMap(String rowValue, String fieldKey, JSONObject dataMap, Map<String, Map<String, Object>> entityFieldProName) {
        if (rowValue == null) {
            dataMap.put(fieldKey, null);
        } else {
            // The real number and name property names come from the context map: D01##Sales
            // becomes number D01, name Sales and the $bdSplit marker, while D01 alone gives an
            // empty name and no marker.
            Map<String, Object> fieldProName = entityFieldProName.get(ImportUtil.getLevelOneKey(fieldKey));
            String realName = (String) fieldProName.get("name");
            String realNumber = (String) fieldProName.get("number");
            String[] split = rowValue.split("##");
            JSONObject tempJson = new JSONObject();
            tempJson.put(realNumber, split[0]);
            tempJson.put(realName, split.length > 1 ? split[1] : "");
            if (rowValue.contains("##")) {
                tempJson.put("$bdSplit", "##");
            }
            dataMap.put(fieldKey, tempJson);
        }
    }

    private void putMulLevelDataMap(String fieldKey, String rowValue, JSONObject dataMap) {
        // Only the first two parts of the dotted key are used: a.b stores property b under field
        // a.
        String[] split = fieldKey.split("\\.");
        String splitFirst = split[0];
        String splitSecond = split[1];
        // For multi base data, a null cell sets the whole field null; otherwise each comma part
        // becomes one object with property b, and if an earlier sub-column already made the array,
        // the whole cell value is added as one more object.
        if (allMulBaseDataFieldKeys.contains(splitFirst)) {
            if (rowValue == null) {
                dataMap.put(splitFirst, null);
            } else {
                JSONArray map = new JSONArray();
                Arrays.stream(rowValue.split(",")).forEach(part -> {
                    JSONObject item = new JSONObject();
                    item.put(splitSecond, part);
                    map.add(item);
                });
                JSONArray jobjs = (JSONArray) dataMap.get(splitFirst);
                if (jobjs == null) {
                    dataMap.put(splitFirst, map);
                } else {
                    JSONObject temp = new JSONObject();
                    temp.put(splitSecond, rowValue);
                    jobjs.add(temp);
                }
            }
        } else {
            if (allBaseDataFieldKeys.contains(MethodUtil.getLevelOneKey(fieldKey))) {
                // A null sub-value of a single base data field sets the whole field to null rather
                // than one property, and the field stays null for its later sub-columns.
                if (rowValue == null || dataMap.containsKey(splitFirst) && dataMap.get(splitFirst) == null) {
                    dataMap.put(splitFirst, null);
                    return;
                }
            }

            JSONObject map;
            // Reuses the object from an earlier sub-column of the same field, so a.number and
            // a.name columns merge into one object.
            if (dataMap.containsKey(splitFirst)) {
                map = dataMap.getJSONObject(splitFirst);
            } else {
                map = new JSONObject();
            }
            map.put(splitSecond, rowValue);
            dataMap.put(split[0], map);
        }
    }

    @Override
    public void endDocument() {
        // Queues the last row's bill, which handDataRow only does when a following row arrives;
        // its indexes come from that last row.
        if (data != null && data.size() > 0) {
            ImportBillData importBillData = new ImportBillData(curMainEntityNum, data, getCurrentSheetName(), billIndex, startIndex, endIndex, null);
            importBillData.setOpType("updateandnew");
            // 解析单据数据后事件
            AfterParseBillDataEventArgs args = new AfterParseBillDataEventArgs(entryImportStarter.getImportContext());
            args.setData(importBillData);
            HREntryImpPluginEngine.fireImptPluginEvent(entryImportStarter, "afterParseBillData", args);
            putToOutQueue(importBillData);

            data = null;
        }
        // The interrupt flag is set even when there was nothing to queue.
        this.setInterrupt(true);
    }

    private void putToOutQueue(ImportBillData data) {
        try {
            // Blocks up to 500 seconds for queue space. A timeout or an interruption stops the
            // parse with an exception, which the parser logs as an error of the import.
            boolean result = entryImportStarter.getParserQueue().offer(data, 500L, TimeUnit.SECONDS);
            if (!result) {
                throw new KDBizException(new ErrorCode("906", this.getClass().getSimpleName() + "'s outQueue has full.and no retry times"));
            } else {
                // Bill index and total bill count rise only once the bill is in the queue.
                ++billIndex;
                entryImportStarter.getImportContext().addTotalBillCount(1);
            }
        } catch (InterruptedException e) {
            // Restores the thread's interrupt status before turning the interruption into a
            // business exception.
            Thread.currentThread().interrupt();
            throw new KDBizException(e, new ErrorCode("906", this.getClass().getSimpleName() + "'s outQueue offer is interrupted"));
        }
    }
}
