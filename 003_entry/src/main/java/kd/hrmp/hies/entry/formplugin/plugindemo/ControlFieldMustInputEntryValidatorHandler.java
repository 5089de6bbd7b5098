/*
 * Validation handler in the BEFORE slot, the same as the custom-field variant but checking the
 * total-table text field. It reads controlFlag and textfield from every entry of each row's data
 * map.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

public class ControlFieldMustInputEntryValidatorHandler extends AbstractEntryValidateHandler {
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // Puts this handler in the BEFORE ordering slot of ValidatorOrderEnum.
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (CollectionUtils.isEmpty(billDataList)) {
            // Null or empty input: return at once.
            return;
        }
        JSONObject.parseArray(JSONObject.toJSONString(billDataList), ImportBillData.class);
        for (ImportBillData billData : billDataList){
            billData.getData().forEach((key, value) -> {
                // The cast needs every value in the row map to be a JSONObject; a scalar entry
                // throws ClassCastException.
                String controlFlag = ((JSONObject)value).getString("controlFlag");
                String entityField = ((JSONObject)value).getString("textfield");
                if("Y".equals(controlFlag)){
                        if (StringUtils.isBlank(entityField)) {
                            // Returning here only leaves this entry's lambda call; the rest of the
                            // entries and rows are still visited.
                            return;
                        }
                }
            });
        }
    }
}
