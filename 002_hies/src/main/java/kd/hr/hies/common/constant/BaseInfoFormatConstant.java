/*
 * Turns a base data format setting into the property path for a referenced field. Each is* helper
 * calls equals on the constant, so a null attr returns false.
 */
package kd.hr.hies.common.constant;

import kd.bos.entity.BasedataEntityType;

import org.apache.commons.lang3.StringUtils;

/**
 * kd.hr.hies.common.constant
 * 基础资料导入导出的格式配置
 */
public interface BaseInfoFormatConstant {

    String NUMBER = "number";

    String NAME = "name";

    String NUMBER_NAME = "number_name";

    String ID = "id";

    static boolean isNumber(String attr) {
        return NUMBER.equals(attr);
    }

    static boolean isName(String attr) {
        return NAME.equals(attr);
    }

    static boolean isNumberAndName(String attr) {
        return NUMBER_NAME.equals(attr);
    }

    static boolean isId(String attr) {
        return ID.equals(attr);
    }

    /**
     * Blank attr returns field as is, and number_name also returns field alone. id appends .id.
     * number, name and any unknown setting append number or name: the literal word when
     * isQueryProp is true, otherwise the property name from refPropType, which is read only in
     * that case. Example: field org, attr name and isQueryProp true give org.name.
     */
    static String tran(String field, String attr, BasedataEntityType refPropType, boolean isQueryProp) {
        if (StringUtils.isBlank(attr)) {
            return field;
        }
        switch (attr) {
            case NUMBER:
                return field + "." + (isQueryProp ? NUMBER
                        : refPropType.getNumberProperty());
            case NAME:
                return field + "." + (isQueryProp ? NAME
                        : refPropType.getNameProperty());
            case NUMBER_NAME:
                return field;
            case ID:
                return field + "." + ID;
            default:
                // 默认为number
                return field + "." + (isQueryProp ? NUMBER
                        : refPropType.getNumberProperty());
        }
    }
}
