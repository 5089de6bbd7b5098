/*
 * Central constants for batch import and export: app and resource ids, page keys, the template
 * select list, split tokens, start row indexes, runtime parameter keys, status values and regular
 * expressions. The patterns are compiled once when the interface initializes, and Pattern is
 * immutable, so one instance can be shared across threads. CHINESE_PATTERN is unanchored, so
 * find() detects one such character anywhere. CUSTOM_NUMBER_PATTERN is anchored and accepts _a1
 * but rejects 1a. LINE_SEPARATOR is read from the JVM line.separator property at initialization.
 * OTCLASSIFY_1010 and LABRELSTATUSPRD_ING are boxed Long values, so compare them with equals.
 */
package kd.hr.hies.common.constant;

import java.util.regex.Pattern;

/**
 * 系统常量
 *
 */
public interface HIESConstant {
    /**
     * 批量导入导出应用编号
     */
    String IMP_EXP_APPID = "imp-exp";

    /**
     * 功能应用编号
     */
    String APPID = "hies";

    /**
     * 批量导入导出资源管理项目编号
     */
    String RESMANAGER_HRMP_HIES_COMMON = "hrmp-hies-common";

    /**
     * Resource project ids for export, import and entry, kept beside the common one above.
     */
    String RESMANAGER_HRMP_HIES_EXPORT = "hrmp-hies-export";

    String RESMANAGER_HRMP_HIES_IMPORT = "hrmp-hies-import";
    String RESMANAGER_HRMP_HIES_ENTRY="hrmp-hies-entry";

    /**
     * 模板选择页面
     */
    String PAGE_HIES_DIAETPLSELECT = "hies_diaetplselect";

    /**
     * 导入选择模板
     */
    String PAGE_HIES_DIAETPLSELEENTI = "hies_diaetplseleenti";

    /**
     * 数据下载页面
     */
    String PAGE_HIES_DIAEDATADOWN = "hies_diaedatadown";

    /**
     * 导入显示所有页面配置信息
     */
    String IMPORT_JOBFORMINFO = "import_jobforminfo";

    /**
     * 导出显示所有页面配置信息
     */
    String EXPORT_JOBFORMINFO = "export_jobforminfo";

    /**
     * 通过taskid展示所有信息
     */
    String IMPORT_TASKPKID = "import_taskPKid";

    String EXPORT_TASKPKID = "export_taskPKid";
    /**
     * Same value as SYSTEM_PARAMS below and DiaeConst.PAGE_HIES_DIAESYSPARAM, so all three must
     * change together.
     */
    String PAGE_HIES_DIAESYSPARAM = "hies_diaesysparam";

    /**
     * 换行符
     */
    String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * A two-character token, distinct from the single-character PARSER_SPLIT. For example, a##b
     * split on # gives a, an empty string and b, while split on ## gives a and b.
     */
    String BASE_DATA_SPLIT = "##";

    /**
     * 模板配置单据
     */
    String DIAE_TPL_PAGE = "hies_diaetplconf";

    /**
     * Dotted path to number under the entity field, which TPL_SEL_FIELD also selects.
     */
    String MAIN_ENTITY_NUMBER = "entity.number";
    /**
     * Comma-separated select list for the template entity. The literal is joined across lines, so
     * entityrelation plus .rentity becomes entityrelation.rentity. A comma or dot moved to the
     * wrong side of a break would merge or split field names.
     */
    String TPL_SEL_FIELD = "number,entity,entitytype,baseinfoformat,entityrelation,entityrelation" +
            ".rentity,entityrelation.relationleftprop,entityrelation.relationrightprop,plugin,importtype"
            + ",tpltreeentryentity,tpltreeentryentity.childentity,tpltreeentryentity.fieldnumber,"
            + "tpltreeentryentity.ismustinput,tpltreeentryentity.isimport,tpltreeentryentity"
            + ".isfield,tpltreeentryentity.entitydescription,tpltreeentryentity.seq,tpltreeentryentity.pid";

    /**
     * 导入类型
     */
    String IMPORT_TYPE = "importtype";

    /**
     * Same value as EntityTypeConstant.MESS.
     */
    String MULTI_ENTITY_SINGLE_SHEET = "MESS";

    /**
     * 关联关系
     */
    String ENTITY_RELATION = "entityrelation";

    /**
     * 关联实体
     */
    String ENTITY_RELATION_ENTITY_NUM = "rentity.number";

    /**
     * 主实体唯一键
     */
    String MAIN_ENTITY_UNIQUE_KEYS = "mainentityuniqueval";

    /**
     * 关联实体唯一键
     */
    String RELATION_ENTITY_UNIQUE_KEYS = "entityuniqueval";

    /**
     * 字段集合
     */
    String TPL_TREE_ENTRY_ENTITY = "tpltreeentryentity";

    /**
     * 需要忽略的sheet名称
     */
    String IGNORE_SHEETS = "DDM";
    String SENSITIVE_SHEETS = "sensitive_fields_sheet";


    /**
     * 分割符
     */
    String PARSER_SPLIT = "#";

    /**
     * These are the bare names of the tpltreeentryentity and entityrelation subfields selected in
     * TPL_SEL_FIELD, such as fieldnumber here and tpltreeentryentity.fieldnumber there.
     */
    String KEY_IS_FIELD = "isfield";

    String KEY_FIELD_NUMBER = "fieldnumber";

    String KEY_FIELD_NAME = "entitydescription";

    String KEY_IS_IMPORT = "isimport";

    String KEY_IS_MUSTINPUT = "ismustinput";

    String KEY_CHILD_ENTITY = "childentity";

    String KEY_RELATION_LEFT_PROP = "relationleftprop";

    String KEY_RELATION_RIGHT_PROP = "relationrightprop";


    /**
     * 系统参数配置单据标识
     */
    String SYSTEM_PARAMS = "hies_diaesysparam";

    /**
     * String.split takes a regular expression, so the dot is escaped. a.b.c split on this gives a,
     * b and c, whereas an unescaped dot matches every character and yields an empty array.
     */
    String CONVERT_DOT_SPLIT = "\\.";
    /**
     * Plain dot for literal methods such as contains and indexOf, which do not read regular
     * expressions.
     */
    String CONTAINS_DOT_SPLIT = ".";
    /**
     * The value is a single comma.
     */
    String CONTAINS_DOT = ",";

    /**
     * Start row indexes for the import main entity sheet and the export template. As int constants
     * they are inlined into callers at compile time.
     */
    int IMPORTTPL_MAINENTITY_START_ROW_INDEX = 5;
    int EXPORTTPL_START_ROW_INDEX = 0;

    /**
     * 基础资料查询默认字段
     */
    String BASE_DATA_SELECT_FEILD = "id,status,enable";

    /**
     * 基础资料是否为当前版本
     */
    String IS_CURRENT_VERSION = "iscurrentversion";

    /**
     * out 传递参数 extParam
     */
    String EXT_PARAM = "extParam";

    /**
     * 来源IP
     */
    String SOURCE_IP = "sourceIp";

    /**
     * 执行机的IP
     */
    String EXCUTE_IP = "excuteIp";

    /**
     * 用户开始时间
     */
    String USER_STARTTIME = "userStartTime";

    /**
     * 用户实际开始时间
     */
    String USER_REALSTARTTIME = "userRealStartTime";

    /**
     * 用户结束时间
     */
    String USER_ENDTIME = "userEndTime";


    /**
     * 标准费用
     */
    String CALLOP_STANDEXPENSE = "callopStandExpense";

    /**
     * 禁用重复数据校验器
     */
    String DISABLE_REPEAT_DATA_VALIDATOR = "disableRepeatDataValidator";

    /**
     * 数据来源
     */
    String DATASOURCE = "initdatasource";

    /**
     * 初始化通用状态
     */
    String INIT_STATUS = "initstatus";

    /**
     * 数据状态
     */
    String DATA_STATUS = "datastatus";

    /**
     * 初始化批次
     */
    String INIT_BATCH = "initbatch";

    /**
     * 已结束
     */
    String COMPLETED = "2";

    /**
     * 数据来源标识接口元数据
     */
    String INIT_SOURCE = "init@#$source";

    /**
     * 终止
     */
    String SYS_TERMINATOR = "sysTerminator";

    /**
     * 用户传入的终止器
     */
    String USER_HASTERMINATOR = "userHasTerminator";

    /**
     * 导入插件 ID
     */
    String IMPORT_PLUGIN = "importPlugin";

    /**
     * 导出插件ID
     */
    String EXPORT_PLUGIN = "exportPlugin";

    /**
     * 操作插件ID
     */
    String OP_PLUGINS = "opPlugins";

    /**
     * 列表查询结果插件的id
     */
    String LIST_PLUGINS = "listPlugins";

    /**
     * 来源
     */
    String SOURCE = "source";

    /**
     * 模板字段样式
     */
    String FIELDSTYLE = "fieldstyle";

    /**
     * 模板字段是否合并
     */
    String FIELDMERGE = "fieldmerge";

    /**
     * 提交操作
     */
    String SUBMIT_OP = "submitOP";

    /**
     * 是否为预览数据标识
     */
    String PRE_VIEW = "preView";

    /**
     * 用户自定义插件集合
     */
    String USER_PLUGINS = "userPlugins";

    /**
     * 串行模式
     */
    String SERIAL_MODEL = "serialModel";

    /**
     * 部分入库标识
     */
    String SM_PART_INSTORE = "sMPartInstore";

    /**
     * 服务AppId
     */
    String SERVICE_APPID = "ServiceAppId";

    /**
     * 特殊字符
     */
    Pattern SpecCharPattern =
            Pattern.compile("[\n`~!@#$^&*()+=|{}':;',\\[\\]<>/?~！@#￥……&*（）+|{}【】‘；：”“’。，" +
                    " 、？]");
    /***
     * 中文
     */
    Pattern CHINESE_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5]");
    /***
     * 自定义字段 number
     */
    Pattern CUSTOM_NUMBER_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]*$");
    /***
     * 自定义字段 name
     */
    Pattern CUSTOM_NAME_PATTERN = Pattern.compile("^[\\u4e00-\\u9fa5_a-zA-Z0-9]+$");

    /** 执行引擎*/
    String REALTIME_EXECUTOR="RealtimeExecutor";
    /**性能监控信息**/
    String PERFORMANCE = "performance";
    /**性能异常校验监控**/
    String EXI_VALI_PERF = "exiValiPerf";
    /**链路追踪**/
    String TRACE = "trace";
    /**采样**/
    String SAMPLING = "sampling";
    /**缓存Map**/
    String CACHE_MAP = "cacheMap";
    /**页面字段**/
    String PAGE_JSON = "pageJson";
    /**任务恢复标识**/
    String IS_RECOVERY_TASK = "isRecoveryTask";
    /**是否来源于当前列表导出**/
    String IS_CURRENT_LIST = "isCurrentList";

    /**
     * 待提交
     */
    Long OTCLASSIFY_1010 = 1010L;

    /**
     * 筹备中
     */
    Long LABRELSTATUSPRD_ING = 1010L;

    /**实体id**/
    String CUSTPARAM_QUERY_ENTITYID = "queryEntityId";

    /**
     * Keys for upload and request details. FILE_UPLOAD_ID is lowercase and UPLOAD_ID is camel
     * case, so the two are distinct keys.
     */
    String SERVER_URL = "serverUrl";
    String UPLOAD_ID = "uploadId";
    String FILE_UPLOAD_ID="fileuploadid";
    String CLIENT_URL = "clientUrl";
    String FILE_NAME = "filename";
    String REQUEST_CONTEXT = "requestContext";
}
