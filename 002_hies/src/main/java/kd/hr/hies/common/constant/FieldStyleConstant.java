/*
 * Page ids, custom parameter keys and style values for configuring template field styles, field
 * order and merged field names.
 */
package kd.hr.hies.common.constant;

public interface FieldStyleConstant {
    /**
     * 字段样式设置
     */
    String TPL_FIELD_STYLE = "hies_tplfieldstyle";
    /**
     * 调色盘
     */
    String COLOR_PALETTE = "hies_colorpalette";
    /**
     * 字段合并名称编辑页面
     */
    String FIELD_MERGE_NAME_EDIT = "hies_fieldmergenameedit";

    /**
     * entityFieldMap is the custom parameter key, and its camel case must be kept exactly.
     */
    String CUSTOM_PARAMS_KEY = "entityFieldMap";

    /**
     * Style values bolder, normal and italic, matched as exact lowercase text.
     */
    String BOLDER = "bolder";
    String NORMAL = "normal";
    String ITALIC = "italic";
    String FLEX_PANEL = "fieldstyleflex";
    /**
     * 表格id
     */
    String REPORT_LIST_AP = "reportlistap";
    String FIELD_STYLE_KEY = "fieldstyle";
    String FIELD_ORDER_KEY = "fieldorder";
    String FIELD_MERGE_KEY = "fieldmerge";
    String TEMPLATE_TYPE_KEY = "tmpltype";
    String ENTITY_NUMBER_KEY = "entityNumber";
    String FIELD_NAME_KEY = "fieldname";
    String FIELD_CONTENT_KEY = "fieldcontent";
    String FIELD_GLOBAL_STYLE_KEY = "globalfieldstyle";
    String HEADER_KEY = "header";
    String CONTENT_KEY = "content";
    /**
     * NUMBER_TO_CONTENT and NUMBER_TO_NAME are camel case, so they differ from the lowercase keys
     * above in any case-sensitive comparison.
     */
    String NUMBER_TO_CONTENT = "numberToContent";
    String NUMBER_TO_NAME = "numberToName";
    String GLOBAL_STYLE_ENTITY = "excel";
    String FIELDS_PARAM_KEY = "fields";

    /**
     * 模板字段配置页面自定义参数标识
     */
    String TAB_START_KEY = "tab_";
    /**
     * 自定义参数是否为系统参数界面打开
     */
    String FLAG_SYSTEM_PARAMS_PAGE = "isSysParamsPage";
    String DEFAULT_COLOR = "#212121ff";
}
