package kd.hr.hies.common.util;

/**
 * 通用方法
 */
public class MethodUtil {

    /**
     * 字段标识的第一级，如 "org.number" 得 "org"
     */
    public static String getLevelOneKey(String fieldKey) {
        return kd.hr.impt.common.util.ImportUtil.getLevelOneKey(fieldKey);
    }

    /**
     * 去掉实体中不存在的查询字段（按第一级判断，id 保留）
     */
    public static java.util.Set<String> filterNotExistField(java.util.Set<String> fields, String entityNumber) {
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber);
        java.util.Set<String> result = new java.util.LinkedHashSet<>();
        for (String field : fields) {
            String levelOne = getLevelOneKey(field);
            if ("id".equals(levelOne) || type.getAllFields().containsKey(levelOne)) {
                result.add(field);
            }
        }
        return result;
    }

    /**
     * 单据各基础资料字段被引用的属性（基础资料属性字段 "字段.属性"）：字段 -> 属性集合
     */
    public static java.util.Map<String, java.util.Set<String>> getAllRefBdSelectedAtrr(String entityNumber) {
        java.util.Map<String, java.util.Set<String>> result = new java.util.HashMap<>();
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber);
        for (String fieldKey : type.getAllFields().keySet()) {
            int index = fieldKey.indexOf('.');
            if (index > 0) {
                result.computeIfAbsent(fieldKey.substring(0, index), k -> new java.util.HashSet<>())
                        .add(fieldKey.substring(index + 1));
            }
        }
        return result;
    }
}
