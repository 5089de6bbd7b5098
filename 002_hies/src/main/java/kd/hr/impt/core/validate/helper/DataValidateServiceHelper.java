package kd.hr.impt.core.validate.helper;

import kd.bos.orm.query.QFilter;

/**
 * 数据校验服务
 */
public class DataValidateServiceHelper {

    /**
     * 实体在权限项上的数据规则；没有数据规则时为 null
     */
    public static QFilter getDataRule(String entityNumber, String permItemId, Object param) {
        return null;
    }

    /**
     * 实体的主业务单元权限过滤；用户对全部业务单元有权时为 null
     */
    public static QFilter getPermMainBUQFilter(String entityNumber) {
        return null;
    }
}
