package kd.hr.hies.common.constant;

/**
 * 子实体模板配置常量类
 */
public interface TemplateConfConst {

    /**
     * 模板信息-分配策略：0-全局分配(默认)
     */
    String ALLOCATIONPOLICY_GLOBAL = "0";

    /**
     * 模板信息-分配策略：1-自定义分配
     */
    String ALLOCATIONPOLICY_CUSTOM = "1";

    /**
     * id
     */
    String FIELD_ID = "id";

    /**
     * pid
     */
    String FIELD_PID = "pid";

    /**
     * seq
     */
    String FIELD_SEQ = "seq";

    /**
     * 创建人
     */
    String FIELD_CREATOR = "creator";

    /**
     * 组织字段
     */
    String FIELD_ORG_FIELD = "orgfield";

    /**
     * 创建时间
     */
    String FIELD_CREATEDATE = "createtime";

    /**
     * 主实体
     */
    String FIELD_MAIN_ENTITY = "entity";

    /**
     * 分录类型
     */
    String FIELD_ENTRY_ENTITY = "entrytype";

    /**
     * 导入插件
     */
    String FIELD_PLUGIN = "plugin";

    /**
     * 模板类别
     */
    String FIELD_TEMPLATETYPE = "tmpltype";

    /**
     * 导入类型
     */
    String FIELD_IMPORTTYPE = "importtype";

    /**
     * 导入说明
     */
    String FIELD_INSTRUCTION = "instruction";

    /**
     * 是否根据条件下载信息
     */
    String FIELD_ENABLEDOWNCOND = "enabledowncond";

    /**
     * 模板类别--导入模板
     */
    String TEMPLATETYPE_IMPT = "IMPT";

    /**
     * 模板类别--导出模板
     */
    String TEMPLATETYPE_EXPT = "EXPT";

    /**
     * 是否根据条件下载--是
     */
    String DOWNLOADCOND_Y = "1";

    /**
     * 模板全局属性卡片唯一性校验标识
     */
    String FIELD_MAIN_ENTITY_UNIQUE = "mainentityuniqueval";

    /**
     * 适用范围
     */
    String FIELD_APPLY_SCOPE = "applyscope";

    /**
     * 分配策略
     */
    String FIELD_ALLOCATIONPOLICY = "allocationpolicy";

    /**
     * 对象选择页签
     */
    String KEY_OBJECT_TAB = "objtabap";

    /**
     * 适用范围页签
     */
    String KEY_APPLY_SCOPE_TAB = "tabap";

    /**
     * 全局配置-字段选择分录
     */
    String TREE_ENTRY_ENTITY = "treeentryentity";

    /**
     * 全局配置-自定义字段选择分录
     */
    String CUSFIELD_ENTRY_ENTITY = "cusfieldentryentity";

    /**
     * 数据表单-模板树分录
     */
    String TPL_TREE_ENTRY_ENTITY = "tpltreeentryentity";

    /**
     * 子实体id
     */
    String FIELD_CHILD_ENTITY_ID = "childentity";

    /**
     * 导入主实体实体名称字段标识，映射到基础资料对应标识字段
     */
    String FIELD_ENTITYNAME = "tplentityname";

    /**
     * 导入主实体实体编码，映射到基础资料number字段
     */
    String FIELD_ENTITYNUMBER = "fieldnumber";

    /**
     * 导入主实体实体字段名称，映射到基础资料name字段
     */
    String FIELD_FIELDNAME = "fieldname";

    /**
     * 导入主实体实体自定义字段名称，映射到基础资料name字段
     */
    String FIELD_CUSFIELDNAME = "cusfieldname";

    /**
     * 导入主实体实体自定义字段id，映射到基础资料指定字段字段
     */
    String FIELD_CUSFIELD = "cusfieldid";

    /**
     * 默认值设置-字段名称
     */
    String FIELD_DEFFIELDNAME = "deffieldname";

    /**
     * 字段id
     */
    String FIELD_DEFFIELDNUMBER = "deffieldnumber";

    /**
     * 默认值-实体名称（嵌套子实体使用）
     */
    String FIELD_DEFFIELDVALNAME = "deffieldvalname";

    /**
     * 默认值名称-默认值的数据库字段（嵌套子实体使用）
     */
    String FIELD_DEFFIELDVALPROP = "deffieldvalprop";

    /**
     * 字段实体信息
     */
    String FIELD_ENTITYDESCRIPTION = "entitydescription";

    /**
     * 动态字段标识
     */
    String DEFVAL_FLAG = "$dynamicFlag_";

    /**
     * 字段名称
     */
    String FIELD_DISPLAYNAME = "displayname";

    /**
     * 默认值名称-默认值的数据库字段
     */
    String FIELD_DEFVALPROP = "defvalprop";

    /**
     * 默认值-默认值的显示名称
     */
    String FIELD_DEFVALNAME = "defvalname";

    /**
     * 导入标识
     */
    String FIELD_ISIMPORT = "isimport";

    /**
     * 必输标识
     */
    String FIELD_ISMUSTINPUT = "ismustinput";

    /**
     * 导入属性别名
     */
    String FIELD_IMPTATTR = "imptattr";

    /**
     * 导出属性别名
     */
    String FIELD_EXPTATTR = "exptattr";

    /**
     * 导入属性别名-导入模板
     */
    String FIELD_IMPTATTR_TEMP = "imptattrtemp";

    /**
     * 导出属性别名-导出模板
     */
    String FIELD_EXPTATTR_TEMP = "exptattrtemp";

    /**
     * 是否根据条件下载信息
     */
    String FIELD_ISDOWNLOADCOND = "isdownloadcond";

    /**
     * 根据条件获取数据
     */
    String FIELD_ISCONDGETDATA = "iscondgetdata";

    /**
     * 下载条件
     */
    String FIELD_DOWNCONDITION = "downcondition";

    /**
     * 字段导入说明
     */
    String FIELD_FIELDIMPORTDESC = "fieldimportdesc";

    /**
     * 是否本地实体字段
     */
    String FIELD_ISFIELD = "isfield";

    /**
     * 是否自定义字段
     */
    String FIELD_ISCUSFIELD = "iscusfield";

    /**
     * 是否选择了当前字段
     */
    String FIELD_ISCHECKED = "ischecked";

    /**
     * 子实体默认勾选的字段
     */
    String FIELD_CONTROLFIELD = "controlfield";

    /**
     * 本地上传字样说明
     */
    String FLEX_LOCALUPLOAD_REMIND = "localuploadremind";

    /**
     *分组-自定义模板标识
     */
    String PANEL_ATTACHMENT_CUSTOMTPL ="advconapcustomtpl";

    /**
     * 分组-导出模板标识
     */
    String PANEL_ATTACHMENT_EXPTPL ="advconapexptpl";

    /**
     *分组-sheet名说明标识
     */
    String PANEL_ATTACHMENT_DESCSHEET ="advconapdescsheet";

    /**
     * 版本
     */
    String FIELD_METAVERSION = "metaversion";
    /**
     * 来源
     */
    String FIELD_SOURCE = "source";

    /**
     * 是否按照sheet导出模板
     */
    String FIELD_ISSHEET = "issheet";

    /**
     * 基础资料字段
     */
    String FIELD_SHEETBDFIELDS = "sheetbdfields";
    /**
     * 基础资料字段名称
     */
    String FIELD_SHEETBDFIELDNAMES = "sheetbdfieldnames";

    /**
     * 参数-实体id
     */
    String PARAM_BIND_ENTITY_ID = "entityId";

    /**
     * 参数-实体id-父实体id
     */
    String PARAM_BIND_QUERY_ENTITY_ID = "queryentityId";

    /**
     * 参数-全局配置实体关系map
     */
    String PARAM_ENTITYFIELDMAP = "entityFieldMap";

    /**
     * 参数-导入数据map
     */
    String PARAM_BIND_ENTITY_DATA = "datamap";

    /**
     * 参数-筛选器数据
     */
    String PARAM_CONDITION_PAGEDATA = "conditionPageData";

    /**
     * 参数-操作状态
     */
    String PARAM_OPERATIONSTATUS = "operationStatus";

    /**
     * 参数-是否导入父实体
     */
    String PARAM_BIND_ISIMPORT = "isImport";

    /**
     * 参数-选中字段
     */
    String PARAM_CHECKEDFIELD = "checkedField";

    /**
     * 参数-是否打开父实体
     */
    String PARAM_BIND_ISOPEN = "isOpen";

    /**
     * 参数-是否清除父实体
     */
    String PARAM_BIND_ISCLEAR = "isClear";

    /**
     * 参数-是否可编辑
     */
    String PARAM_BIND_CANEDIT = "canEdit";

    /**
     * 参数-是否可编辑
     */
    String PARAM_BIND_BASECANEDIT = "baseCanEdit";

    /**
     * 参数-根据条件下载信息
     */
    String PARAM_BIND_ISDOWNLOADCOND = "isDownloadCond";

    /**
     * 参数-模板全局属性唯一性
     */
    String PARAM_MAINENTITYUNIQUEVAL = "mainentityuniqueval";

    /**
     * 参数-字段
     */
    String PARAM_FIELDJSON = "fieldJson";

    /**
     * 参数-条件字段
     */
    String PARAM_CONDFIELDJSON = "condfieldJson";

    /**
     * 参数-操作
     */
    String PARAM_BTN = "btn";

    /**
     * 参数-下载条件字段
     */
    String PARAM_DOWNCOND = "downcond";

    /**
     * 人力数据导入导出-导入导出子实体模板
     */
    String FORM_TPL_CONF = "hies_entry_tpl";

    /**
     * 人力数据导入导出-子实体模板字段配置
     */
    String FORM_TPL_FIELD_CONF = "hies_entrytplfieldconf";

    /**
     * 缓存key值-列表页签页码
     */
    String CACHE_KEY_TAB_PAGE = "tabPage";

    /**
     * 缓存key值-列表页签页码id
     */
    String CACHE_KEY_TAB_PAGE_ID = "tabPageId";

    /**
     * 标识-分配
     */
    String KEY_ASSIGN = "assign";

    /**
     * 标识-标签容器
     */
    String KEY_TITLEAPANEL = "titleapanel";

    /**
     * 标识-字段选择页签
     */
    String KEY_TPLTABAP = "tpltabap";

    /**
     * 标识-基本信息
     */
    String KEY_BASEINFOAP = "baseinfoap";

    /**
     * 标识-适用范围
     */
    String KEY_TPLSCOPE = "tabpageap2";

    /**
     * 筛选条件
     */
    String CONDENTRYENTITY = "condentryentity";

    /**
     * 筛选字段编码
     */
    String FIELD_CONDNUMBER = "condnumber";

    /**
     * 筛选名称
     */
    String FIELD_CONDNAME = "condname";

    /**
     * 是否需要禁用
     */
    String FIELD_NEEDDISABLE = "needdisable";

    /**
     * 筛选实体编号
     */
    String FIELD_CONDENTITY = "condentitynumber";

    /**
     * 筛选字段
     */
    String FIELD_CONDITIONFIELD = "conditionfield";

    /**
     * 主实体条件名称
     */
    String FIELD_DOWNCONDITIONNAME = "downconditionname";

    /**
     * 主实体条件数据
     */
    String FIELD_DOWNCONDITIONVAL = "downconditionval";

    /**
     * 自定义页面Id
     */
    String FIELD_CUSTOMPAGE_VAL = "custompageval";

    /**
     * 自定义页面名称
     */
    String FIELD_CUSTOMPAGE_NAME = "custompagename";


    /**
     * 适用范围
     */
    String FIELD_TPLSCOPE = "tplscope";

    /**
     * 生成方式
     */
    String FIELD_TPLGENMODE = "tplgenmode";

    /**
     * 按钮-配置字段条件
     */
    String BTN_CONFIGFIELDCOND = "configfieldcond";

    /**
     * 组织角色多选载入
     */
    String BAR_ORG_ROLE_NEW = "org_role_new";
    /**
     * 组织角色删除
     */
    String BAR_ORG_ROLE_DEL = "org_role_del";

    /**
     * 组织角色
     */
    String ENTYR_ORGROLELIST = "orgrolelist";

    /**
     * 自定义模板
     */
    String ATTPANELAP_CUSTOMTPL  = "attpanelapcustomtpl";

    /**
     * 默认值
     */
    String DEFFIELD_PANELAP = "flexpanelap5";
}
