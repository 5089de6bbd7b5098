/*
 * Keys for the system parameter page: a cache key for selected ids, field names, and the dotted
 * paths bizappid.id and bizappid.name.
 */
package kd.hr.hies.common.constant;

public interface DiaeSysParamConst {

    /**
     * 页面选中行缓存ids
     */
    String CACHEKEY_SELECTEDID = "selectedIds";
    /**
     * 应用
     */
    String FIELD_APPLICATION = "application";
    /**
     * 业务
     */
    String FIELD_BUSINESS = "business";
    /**
     * 是否开启导出加密
     */
    String FIELD_EXPORT_ENCRYPT = "isexptencrypt";
    /**
     * 导入配置描述
     */
    String FIELD_IMPT_CONFIGDES = "imptconfigdes";

    String FIELD_APP_NAME = "bizappid.name";
    String FIELD_APP_ID = "bizappid.id";
}
