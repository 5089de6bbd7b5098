/*
 * Holds shared string keys for import and export: app and resource ids, page and control keys,
 * export request parameter names, and task info page codes and fields. Interface fields are
 * implicitly public static final, so lowercase names such as sysId are constants too. Nested
 * interfaces group keys by area and are reached as DiaeConst.TaskInfo.Field.taskId. String literal
 * constants are inlined into classes that use them, so a changed value reaches those classes only
 * after they are recompiled. imp-exp, hrmp-hies-common and hies_diaesysparam repeat literals in
 * HIESConstant, so each copy must change with the other.
 */
package kd.hr.hies.common.constant;

public interface DiaeConst {
    /**
     * 导入导出应用编号
     */
    String IMPORT_APPID = "imp-exp";
    /**
     * 资源管理项目编号
     */
    String sysId = "hrmp-hies-common";
    /**
     * 系统参数页面id
     */
    String PAGE_HIES_DIAESYSPARAM = "hies_diaesysparam";
    /**
     * 刷新
     */
    String OP_REFRESH = "refresh";
    /**
     * Key of the OK button, the counterpart of BTN_CANCEL.
     */
    String BTN_OK = "btnok";
    /**
     * 取消按钮
     */
    String BTN_CANCEL = "btncancel";
    /**
     * 业务应用
     */
    String bizAppId = "bizappid";
    /**
     * Cloud field key kept beside bizAppId. DiaeSysParamConst reads bizappid.id and bizappid.name
     * as dotted paths under that field.
     */
    String bizCloudId = "bizcloudid";
    /**
     * 终止
     */
    String KEY_STATUS_STOP = "stop";
    /**
     * 基础开始编号每个业务单据开始编码
     */
    String baseStartNo = "00000";
    /**
     * $ is legal in a Java identifier. The value is matched as literal text, braces, dollar sign
     * and trailing dot included.
     */
    String $_CURRENT_ENV = "${current_env.}";
    /**
     * These single-character separators are plain text. Passed to String.split, which takes a
     * regular expression, '?' must be escaped, while '&' and '=' need no escape.
     */
    String SEPARATOR = "&";
    String SEPARATOR1 = "=";
    String WHY = "?";


    String APP = "app";
    /**
     * EXCEL导出参数
     */
    String BILLFORMID = "billformid";
    /**
     * RIGHT_APP through SUB_MAIN_TAB_KEY join the Excel export parameter group that begins with
     * BILLFORMID. SUB_MAIN_TAB_KEY alone is wrapped in underscores, and they are part of the key.
     */
    String RIGHT_APP = "rightapp";
    String FORMID = "formid";
    String VIEW = "view";
    String APP_NAME = "appname";
    String APP_MAIN_NUMBER = "appmainnumber";
    String SUB_MAIN_TAB_KEY = "_submaintab_";

    String PAGE_PREFIX = "hric_init";


    /**
     * 元数据字段引用配置
     */
    String PAGE_KEY_BASEDATAFIELD = "hies_basedatafield";
    /**
     * Sheet field configuration page key, kept beside the base data field page key above.
     */
    String PAGE_KEY_BDSHEETFIELDCONF = "hies_bdsheetfieldconf";
    String BT_TBL_CLOSE = "tblclose";


    /**
     * 页面缓存：选中的存字段的属性值
     */
    String SELECT_FIELD_VALUE = "selectfieldvalue";
    /**
     * 页面缓存：选中的存字段的属性
     */
    String SELECT_FIELD_NAME = "selectfieldname";
    /**
     * 字段序号(基础资料字段引用配置)
     */
    String FSEQ = "fseq";

    /**
     * 模板配置
     */
    interface DiaeTplConf {

        /**
         * 组织角色字段
         */
        String FIELD_ORGROLE = "orgrole";
        /**
         * 模板组织角色编码
         */
        String FIELD_ORGROLENUMBER = "orgrolenumber";
        /**
         * 是否包含下级组织角色
         */
        String FIELD_ISINCLUDESUBORGROLE = "isincludesuborgrole";

    }

    /**
     * 实体加密配置
     */
    interface EntityEncryptConf {
        /**
         * Read as DiaeConst.EntityEncryptConf.pageCode. TaskInfo declares its own pageCode with a
         * different value.
         */
        String pageCode = "hies_entityencryptconf";
    }

    /**
     * 导出参数
     */
    interface RequestParam {
        /***pageId***/
        String CUSTPARAM_PAGEID = "pageId";
        /***导出时模板id***/
        String CUSTPARAM_TPL_PKID = "tplpkid";
        /***导出后文件名称***/
        String CUSTPARAM_EXPORT_FILENAME = "exportFileName";
        /***导出ByList或ByTpl***/
        String CUSTPARAM_EXPORT_MODULE = "exportModle";
        /***模板类型***/
        String CUSTPARAM_TMPLTYPE = "tmpltype";
        /***单据直接导出业务事件***/
        String CUSTPARAM_OPRCATEGORY = "OprCategory";
        /***是否父页面直接传参***/
        String CUSTPARAM_ISFILLPARENT = "isFillParent";
        /***列表是否勾选行***/
        String CUSTPARAM_ISSELECT = "isSelect";
        /***更新模板功能 实体标识(主实体)***/
        String CUSTPARAM_ENTITYNAME = "entityname";
        /***实体执行操作类型***/
        String CUSTPARAM_OPRTYPE = "oprtype";
        /***导出状态***/
        String CUSTPARAM_STATUS = "status";
        /***是否导出错误数据**/
        String CUSTPARAM_ERRDATA = "errdata";
        /***查询开始日期***/
        String CUSTPARAM_QUERY_STARTDATE = "queryStartDate";
        /***查询结束日期***/
        String CUSTPARAM_QUERY_ENDDATE = "queryEndDate";
        /**
         * Keys in this group mix camel case and lowercase, such as isManager and tmpltype, so each
         * must be written exactly as declared.
         */
        String CUSTPARAM_ISMANAGER = "isManager";
        /***导出按钮所在的页面formid***/
        String CUSTPARAM_OPRFORMID = "oprFormId";

    }

    /**
     * 导出功能模块
     */
    interface ExportModule {
        /**
         * 根据列表导出功能列表
         */
        String BYLIST = "ByList";
        /**
         * 根据模板导出当前数据功能列表
         */
        String TPL = "Tpl";
    }

    /**
     * Column keys for an operator and a cost time description.
     */
    interface DynamicTextColumnDesc {

        String operator = "operator";

        String costTimeDesc = "costtimedesc";

    }

    /**
     * 任务信息
     */
    interface TaskInfo {
        /**
         * 任务信息页面
         */
        String pageCode = "hies_taskinfo";
        /**
         * 任务信息管理页面
         */
        String pageCode_inh = "hies_taskinfo_mgr";
        /**
         * pkId
         */
        String taskPkId = "taskPkId";
        String isHyperlink4Oprtype = "isHyperlink4Oprtype";

        /**
         * Field keys of the task info entity. appName is the dotted path app.name, which reaches
         * name under the app field, the same field-dot-property shape that tran in
         * BaseInfoFormatConstant builds.
         */
        interface Field {
            String taskId = "taskid";

            String creator = "creator";
            String createTime = "createtime";
            String modifier = "modifier";
            String modifyTime = "modifytime";
            String intTor = "inttor";
            String intreason = "intreason";
            String sTime = "stime";
            String eTime = "etime";
            String oprtype = "oprtype";
            String oprcategory = "oprcategory";
            String uploadFileUrl = "uploadfileurl";
            String allDataFileUrl = "alldatafileurl";
            String errDataFileUrl = "errdatafileurl";
            String downloadFileUrl = "downloadfileurl";
            String performanceLogTag = "performancelog_tag";
            String systemErrLogTag = "systemerrlog_tag";
            String dataValidLogTag = "datavalidlog_tag";
            String pluginRunLogTag = "pluginrunlog_tag";
            String f7Name = "name";
            String businessFieldId = "businessfield";
            String appId = "app";
            String appName = "app.name";
            String status = "status";
            String result = "result";
            String totalCost = "totalcost";
            String oprPage = "oprpage";
            String operate = "operate";
            /**
             * 失败记录数
             */
            String failamount = "failamount";

            /**
             * 总记录数
             */
            String totalamount = "totalamount";

            /**
             * 请求参数
             */
            String reqparam = "reqparam";
            String extparam = "extparam";

        }
    }

}
