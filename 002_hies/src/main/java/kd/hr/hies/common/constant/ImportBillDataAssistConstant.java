/*
 * Keys for helper values carried with imported bill data: operation type, group and bill ids,
 * Excel row and range indexes, default organization, base data markers and default value markers.
 * Each key starts with $. CUSTOM_NUMBER_PATTERN in HIESConstant requires a letter or underscore
 * first, so no custom field number that passes it can equal one of these keys.
 */
package kd.hr.hies.common.constant;

public interface ImportBillDataAssistConstant {
    /**
     * 操作类型
     */
    String DATA_IMPT_OPTYPE_KEY = "$opType";

    /**
     * 组id
     */
    String DATA_IMPT_GROUPID_KEY = "$groupId";

    /**
     * 单据id（新增表体时，赋值单据id）
     */
    String DATA_IMPT_ITEMID_KEY = "$itemId";

    /**
     * excel行号
     */
    String EXCEL_INDEX = "$excelIndex";

    /**
     * 开始行下标
     */
    String EXCEL_START_INDEX = "$startIndex";

    /**
     * 结束行下标
     */
    String EXCEL_END_INDEX = "$endIndex";

    /**
     *默认导入组织
     */
    String USE_ORG_ID_KEY = "$useOrgId";

    /**
     * 基础资料所属实体
     */
    String BASE_DATA_BELONG_ENTITY = "$basedataBelongEntity";

    /**
     * 基础资料实体JSON
     */
    String BASE_DATA_ENTITY_JSON = "$basedataentity";

    /**
     * 基础字段
     */
    String BASE_DATA_FIELD_KEY = "$basedataFieldKey";
    /**
     * 基础资料控制权限
     */
    String CONTROLLED_BASE_DATA_FLAG = "$isBaseDataCtrl";
    /**
     * 默认值标识
     */
    String DEFAULT_VALUE_FLAG = "$isDefaultValue";
    /**
     * 默认值字段名称
     */
    String FIELD_NAME_OF_DEFAULT = "$fieldNameOfDefaultValue";

    /**
     * 基础资料分隔符
     */
    String BASE_DATA_SPLIT_KEY = "$bdSplit";

}
