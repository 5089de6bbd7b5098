package kd.hr.impt.business;

/**
 * 引入引出公共服务
 */
public class ImportServiceHelper {

    /**
     * 实体是否需要加载历史模型插件
     */
    public static boolean needLoadHisModelPlugin(String entityNumber) {
        throw new UnsupportedOperationException("history model");
    }

    /**
     * 基础资料的默认过滤：不允许禁用数据时只取启用的资料
     */
    public static java.util.List<kd.bos.orm.query.QFilter> getDefaultQFilter(String entityNumber, boolean allowDisableData) {
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(1);
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber);
        if (!allowDisableData && type.getAllFields().containsKey("enable")) {
            filters.add(new kd.bos.orm.query.QFilter("enable", "=", "1"));
        }
        return filters;
    }
}
