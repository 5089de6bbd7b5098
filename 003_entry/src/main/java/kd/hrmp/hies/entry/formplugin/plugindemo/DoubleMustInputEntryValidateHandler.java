/*
 * Validation handler in the AFTER slot that goes through each row's data map and reads end and
 * start from every entry, checking for a blank value.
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

public class DoubleMustInputEntryValidateHandler extends AbstractEntryValidateHandler {
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // AFTER places this handler in the later ordering slot, where the BEFORE handlers sit in
        // the earlier one.
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

        // No rows: nothing to validate.
        if (CollectionUtils.isEmpty(billDataList)) {
            return;
        }
        for (ImportBillData billData : billDataList) {
            billData.getData().forEach((key, value) -> {
                // Checks end first; a blank end returns from this entry's callback without ever
                // reading start.
                String end = ((JSONObject)value).getString("end");
                if (StringUtils.isBlank(end)) {
                    return;
                }
                String start = ((JSONObject)value).getString("start");
                if (StringUtils.isBlank(start)) {
                    // Also just leaves the current lambda call, so the next entry is still
                    // processed.
                    return;
                }
            });
        }

    }
}
