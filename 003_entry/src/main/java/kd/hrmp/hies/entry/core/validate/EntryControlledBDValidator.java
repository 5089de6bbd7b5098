/*
 * Checks each reference to a controlled base-data entity in the imported rows against the ids that
 * entity permits. validate walks each row's data objects. checkData picks out the cells whose
 * "$basedataentity" is in the container's set of controlled entities. checkControlledRefBD looks
 * up the permitted id list and writes a row error when the referenced id is absent. The
 * BaseDataContainer from the inherited validate parameters supplies both the controlled-entity set
 * and the permitted ids.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Descroption 管控基础资料校验
 */
public final class EntryControlledBDValidator extends InnerEntryValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(EntryControlledBDValidator.class);
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A null or empty batch returns before the container is fetched, so no log entries are
        // written.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
        for (ImportBillData billData : billDataList) {
            // Each value of a row's data map is cast to JSONObject in checkData, and that object's
            // own values are the field cells that get inspected.
            billData.getData().values().forEach(json -> checkData(importLog, billData, baseDataContainer, json));
        }
    }

    private void checkData(ImportLog importLog, ImportBillData billData, BaseDataContainer baseDataContainer, Object json) {
        ((JSONObject) json).values().forEach(bdJson -> {
            // A single-valued reference is one JSONObject, checked only when its entity name is
            // non-empty and controlled.
            if (bdJson instanceof JSONObject) {
                String val = ((JSONObject) bdJson).getString("$basedataentity");
                if (StringUtils.isNotEmpty(val) && baseDataContainer.getAllControlledBDPermTable().contains(val)) {
                    checkControlledRefBD(importLog, billData, baseDataContainer, (JSONObject) bdJson);
                }
            } else if (bdJson instanceof JSONArray) {
                // For a multi-valued reference, the first element's entity name decides whether
                // every element of the array is checked.
                String val = ((JSONArray) bdJson).getJSONObject(0).getString("$basedataentity");
                if (StringUtils.isNotEmpty(val) && baseDataContainer.getAllControlledBDPermTable().contains(val)) {
                    JSONArray basedataJsonArray = (JSONArray) bdJson;
                    basedataJsonArray.forEach(jsonObject -> checkControlledRefBD(importLog, billData, baseDataContainer, (JSONObject) jsonObject));
                }
            }
        });
    }

    private void checkControlledRefBD(ImportLog importLog, ImportBillData billData, BaseDataContainer baseDataContainer, JSONObject basedata) {
        String baseDataEntity = basedata.getString("$basedataentity");
        // The permitted ids are first looked up by the reference's use organization; only when
        // that gives null is a second lookup made with the current user id in the same argument
        // position.
        List<Long> controlledBDPermIds  = baseDataContainer.getControlledBDPermTable(baseDataEntity, basedata.getLong("$useOrgId"));
        if (controlledBDPermIds == null ){
            controlledBDPermIds  = baseDataContainer.getControlledBDPermTable(baseDataEntity, RequestContext.get().getCurrUserId());
            LOGGER.info("ControlledBDPermValidator_checkControlledRefBD(),currUserId:{}",RequestContext.get().getCurrUserId());
        }
        // A null list after both lookups means no permission table applies, so the reference
        // passes; an empty list instead rejects every id.
        if (controlledBDPermIds== null){
            return;
        }
        if (!controlledBDPermIds.contains(basedata.getLong("id"))){
            LOGGER.info("EntryControlledBDValidator.checkControlledRefBD(),baseDataNum:{},useOrg:{},id:{}",basedata.getString("$basedataentity"),basedata.getLong("$useOrgId"),basedata.getLong("id"));
            // The error cell is found from "$basedataFieldKey", and the field's main property
            // names plus its import format decide how getPutWhereKey renders the rejected value in
            // the message.
            String cellIndex = getCellIndex(basedata.getString("$basedataFieldKey"));
            Map<String, Map<String, Object>> bdFieldMainPropName = getDataValidateParams().getImportStarter().getImportContext().getBdFieldMainPropName();
            String fieldKey = basedata.getString("$basedataFieldKey");
            Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(fieldKey);
            String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(getDataValidateParams().getImportStarter().getImportContext(),fieldKey);
            // The error covers the bill's start to end rows and is anchored at the start row.
            DataValidateServiceHelper.writeRowErrorLog(7, importLog, billData.getSheetName(), billData.getStartIndex(),
                    billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex),
                    getPutWhereKey(basedata,baseDataFormat,fieldMainPropName));
        }
    }
}
