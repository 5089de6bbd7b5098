/*
 * Checks base-data references in imported rows against data-rule permissions that limit which ids
 * an entity may use. validate first gathers the entity names that carry data-rule permissions.
 * checkData selects the cells that reference those entities. checkBaseDataBD fetches the permitted
 * id set for the bill's main entity, the referenced entity and the top-level field key, and writes
 * a row error when the id is missing. The BaseDataContainer from the inherited validate parameters
 * supplies both the rule map and the id sets.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;

/**
 * @Descroption 数据规则引用基础资料校验
 */
public class EntryDataRuleBDPermValidator extends InnerEntryValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(EntryDataRuleBDPermValidator.class);

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();

        // Only the key of the first entry each inner map's iterator returns is collected, and an
        // empty inner map adds nothing; the resulting set is the filter checkData uses for every
        // row.
        Set<String> baseDataSet = new HashSet<>();
        baseDataContainer.getAllDataRulePermBasedata().values().forEach(item ->{
            Iterator<Map.Entry<String, Set<Long>>> iterator = item.entrySet().iterator();
            if (iterator.hasNext()){
                Map.Entry<String, Set<Long>>  next = iterator.next();
                baseDataSet.add(next.getKey());
            }
        });

        for (ImportBillData billData : billDataList) {
            billData.getData().values().forEach(json -> checkData(importLog, billData, baseDataContainer,baseDataSet, json));
        }
    }

    private void checkData(ImportLog importLog, ImportBillData billData, BaseDataContainer baseDataContainer, Set<String> baseDataSet, Object json) {
        ((JSONObject) json).values().forEach(bdJson -> {
            // A single reference is checked when its entity is in the set; for an array, the first
            // element's entity name decides whether every element is checked.
            if (bdJson instanceof JSONObject) {
                if (baseDataSet.contains(((JSONObject) bdJson).getString("$basedataentity"))){
                    checkBaseDataBD(importLog, billData, baseDataContainer, (JSONObject) bdJson);
                }
            } else if (bdJson instanceof JSONArray) {
                if (baseDataSet.contains(((JSONArray) bdJson).getJSONObject(0).getString("$basedataentity"))){
                    JSONArray basedataJsonArray = (JSONArray) bdJson;
                    basedataJsonArray.forEach(jsonObject -> checkBaseDataBD(importLog, billData, baseDataContainer, (JSONObject) jsonObject));
                }
            }
        });
    }

    private void checkBaseDataBD(ImportLog importLog, ImportBillData billData, BaseDataContainer baseDataContainer, JSONObject basedata) {
        // The field key is reduced by MethodUtil.getLevelOneKey before the permission lookup and
        // before the property-name and format lookups, while the cell position still uses the full
        // "$basedataFieldKey".
        String fieldKey = MethodUtil.getLevelOneKey(basedata.getString("$basedataFieldKey"));
        Set<Long> dataRulePermBasedata = baseDataContainer.getDataRulePermBasedata(billData.getMainEntityId(),basedata.getString("$basedataentity"),fieldKey);
        // A null set means no data rule covers this entity and field, so the reference is
        // accepted; an empty set rejects every id.
        if (dataRulePermBasedata == null){
            return;
        }
        if (!dataRulePermBasedata.contains(basedata.getLong("id"))){
            LOGGER.info("EntryDataRuleBDPermValidator.checkBaseDataBD(),baseDataNum:{},id:{}",basedata.getString("$basedataentity"),basedata.getLong("id"));
            // The cell index and display text are built as in the controlled check, using the main
            // property names and F7 import format of the reduced field key.
            String cellIndex = getCellIndex(basedata.getString("$basedataFieldKey"));
            Map<String, Map<String, Object>> bdFieldMainPropName = getDataValidateParams().getImportStarter().getImportContext().getBdFieldMainPropName();
            Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(fieldKey);
            String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(getDataValidateParams().getImportStarter().getImportContext(),fieldKey);
            // The error covers the bill's start to end rows and is anchored at the start row.
            DataValidateServiceHelper.writeRowErrorLog(24, importLog, billData.getSheetName(), billData.getStartIndex(),
                    billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex),
                    getPutWhereKey(basedata,baseDataFormat,fieldMainPropName));
        }
    }
}
