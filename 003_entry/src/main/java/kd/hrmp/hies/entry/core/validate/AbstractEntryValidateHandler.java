/*
 * Base of entry import validators: the manager gives each instance the shared params, places user
 * instances by setValidatorRole, then calls validate once per batch.
 */
package kd.hrmp.hies.entry.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

/**
 * 分录引入校验器：用户校验器按 setValidatorRole 在系统校验器之前或之后执行
 */
public abstract class AbstractEntryValidateHandler {

    private EntryDataValidateParams dataValidateParams;

    /**
     * 相对系统校验器的执行顺序，默认在其后
     */
    public ValidatorOrderEnum setValidatorRole() {
        // Returning BEFORE places a user validator ahead of type conversion, so it sees
        // unconverted cells; any other value runs it after the system validators.
        return ValidatorOrderEnum.AFTER;
    }

    /**
     * 校验一批数据，错误写入 importLog
     */
    public abstract void validate(List<ImportBillData> billDataList, ImportLog importLog);

    public EntryDataValidateParams getDataValidateParams() {
        return dataValidateParams;
    }

    public void setDataValidateParams(EntryDataValidateParams dataValidateParams) {
        this.dataValidateParams = dataValidateParams;
    }
}
