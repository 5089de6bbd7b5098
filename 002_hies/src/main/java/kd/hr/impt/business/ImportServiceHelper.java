/*
 * Answers metadata questions about an entity for import: whether it is a historical model, and
 * which default filter applies to base data queries. needLoadHisModelPlugin is exactly the hasHis
 * test.
 */
package kd.hr.impt.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * 引入引出公共服务
 */
public class ImportServiceHelper {

    /**
     * 实体是否需要加载历史模型插件：有历史版本的实体需要
     */
    public static boolean needLoadHisModelPlugin(String entityNumber) {
        return hasHis(entityNumber);
    }

    /**
     * 实体是否为历史模型：带有 boid 和 iscurrentversion 字段
     */
    public static boolean hasHis(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // Both fields must be top-level properties of the main entity; a null type gives false
        // instead of an exception.
        return type != null && type.getProperties().get("iscurrentversion") != null
                && type.getProperties().get("boid") != null;
    }

    /**
     * 当前用户在应用下对实体有权的组织
     */
    public static HasPermOrgResult getEntityHasPermOrg(String entityId, String appPk) {
        return new HasPermOrgResult();
    }

    /**
     * 基础资料的默认过滤：不允许禁用数据时只取启用的资料
     */
    public static List<QFilter> getDefaultQFilter(String entityNumber, boolean allowDisableData) {
        List<QFilter> filters = new ArrayList<>(1);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // With allowDisableData false and an "enable" field the list holds one filter, enable =
        // "1"; in every other case it is empty.
        if (!allowDisableData && type.getAllFields().containsKey("enable")) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        return filters;
    }
}
