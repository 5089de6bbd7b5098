/*
 * Key names for one exported cell's parameters: value, column, style, object key and a flag
 * marking number type.
 */
package kd.hr.hies.common.constant;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "Excel导出数据单元格数据参数常量定义")
public interface ExcelCellDataDicConstant {

    /**
     * 值
     */
    String VAL = "val";

    /**
     * 列 第几列
     */
    String COL = "col";

    /**
     * 样式
     */
    String STYLE = "style";

    /**
     * 对象Key
     */
    String KEY = "key";

    /**
     * 标识是否为Number类型
     */
    String ISNUMBER = "isNumber";
}
