/*
 * The four base data formats used for import and export, each carrying its code from
 * BaseInfoFormatConstant and returning it from getCode.
 */
package kd.hr.hies.common.enu;

import kd.hr.hies.common.constant.BaseInfoFormatConstant;

/**
 * 基础资料引入引出格式
 */
public enum BaseInfoFormatEnum {
    NUMBER(BaseInfoFormatConstant.NUMBER),
    NAME(BaseInfoFormatConstant.NAME),
    NUMBER_NAME(BaseInfoFormatConstant.NUMBER_NAME),
    ID(BaseInfoFormatConstant.ID);

    private final String code;

    BaseInfoFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
