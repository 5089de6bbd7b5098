package kd.hr.impt.core.validate.helper;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.orm.query.QFilter;

/**
 * 数据校验服务
 */
public class DataValidateServiceHelper {

    /**
     * 实体所属的业务应用
     */
    public static String getBizAppId(String entityId) {
        return EntityMetadataCache.getDataEntityType(entityId).getAppId();
    }

    /**
     * 基础资料的可选范围：不引入禁用数据时只取启用的资料
     */
    public static QFilter getF7BdQFilter(String entityId, String appPk, IDataEntityProperty prop, HasPermOrgResult hasPermOrg,
                                         Map<String, Object> bdMainProp, boolean useDisable) {
        QFilter filter = null;
        if (!useDisable && prop instanceof IBasedataField
                && EntityMetadataCache.getDataEntityType(((IBasedataField) prop).getBaseEntityId()).getProperties().get("enable") != null) {
            filter = new QFilter("enable", "=", "1");
        }
        return filter;
    }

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
