/*
 * Caches, for one import run, the base data found during validation and the permission ranges that
 * apply to it, so repeated rows reuse lookups instead of querying again. Each cache is a two-level
 * ConcurrentHashMap: an outer key (an entity name, or names joined with '&') selects an inner map,
 * which the add/set methods create on first use. Every setter overwrites the previous entry for
 * the same pair of keys. The getters return null when either level is missing, and callers must
 * build the composite keys the same way the setters do.
 */
package kd.hr.impt.core.validate.dto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一次引入中查到的基础资料及其权限范围
 */
public class BaseDataContainer {

    /** 基础资料实体 -> 使用组织（或当前用户）-> 有管控权限的资料 id */
    private final Map<String, Map<Long, List<Long>>> controlledBDPermTable = new ConcurrentHashMap<>();
    /** 单据实体&字段 -> 基础资料实体 -> 数据规则允许的资料 id */
    private final Map<String, Map<String, Set<Long>>> dataRulePermBasedata = new ConcurrentHashMap<>();
    /** 国家名称/行政区域全称 -> id */
    private final Map<String, Long> adminDivisionMap = new ConcurrentHashMap<>();
    /** 单据实体&基础资料实体&字段 -> 匹配键 -> 资料 */
    private final Map<String, Map<Object, List<DynamicObject>>> baseDataDy = new ConcurrentHashMap<>();
    /** 基础资料实体 -> id -> 资料 */
    private final Map<String, Map<Object, List<DynamicObject>>> basedataIdTable = new ConcurrentHashMap<>();

    public Collection<String> getAllControlledBDPermTable() {
        // Returns the live key view of the base data entities that have cached control ranges, not
        // a copy.
        return controlledBDPermTable.keySet();
    }

    public List<Long> getControlledBDPermTable(String baseDataEntity, Long orgOrUserId) {
        Map<Long, List<Long>> table = controlledBDPermTable.get(baseDataEntity);
        // The null check on orgOrUserId is needed because ConcurrentHashMap.get throws on a null
        // key.
        return table == null || orgOrUserId == null ? null : table.get(orgOrUserId);
    }

    public void setControlledBDPermTable(String baseDataEntity, long orgOrUserId, List<Long> ids) {
        // The id is autoboxed to Long, so it matches lookups made with a Long; a second call for
        // the same entity and org replaces the earlier list.
        controlledBDPermTable.computeIfAbsent(baseDataEntity, k -> new ConcurrentHashMap<>()).put(orgOrUserId, ids);
    }

    public Map<String, Map<String, Set<Long>>> getAllDataRulePermBasedata() {
        return dataRulePermBasedata;
    }

    public Set<Long> getDataRulePermBasedata(String mainEntity, String baseDataEntity, String field) {
        // The outer key is mainEntity + '&' + field, for example "bill&org", and must match the
        // key that addDataRulePermBasedata builds.
        Map<String, Set<Long>> map = dataRulePermBasedata.get(mainEntity + '&' + field);
        return map == null || baseDataEntity == null ? null : map.get(baseDataEntity);
    }

    public void addDataRulePermBasedata(String mainEntity, String baseDataEntity, String field, Set<Long> ids) {
        dataRulePermBasedata.computeIfAbsent(mainEntity + '&' + field, k -> new ConcurrentHashMap<>()).put(baseDataEntity, ids);
    }

    public Map<String, Long> getAdminDivisionMap() {
        return adminDivisionMap;
    }

    public void addBaseDataDy(String mainEntity, String baseDataEntity, String field, Object key, List<DynamicObject> dys) {
        // The key has three parts, mainEntity&baseDataEntity&field, so the same base data entity
        // used by two fields keeps separate results.
        baseDataDy.computeIfAbsent(mainEntity + '&' + baseDataEntity + '&' + field, k -> new ConcurrentHashMap<>()).put(key, dys);
    }

    public List<DynamicObject> getBaseDataDy(String mainEntity, String baseDataEntity, String field, Object key) {
        Map<Object, List<DynamicObject>> map = baseDataDy.get(mainEntity + '&' + baseDataEntity + '&' + field);
        // A null key returns null instead of reaching ConcurrentHashMap.get, which would throw.
        return map == null || key == null ? null : map.get(key);
    }

    public void setBasedataIdTable(String baseDataEntity, Object id, List<DynamicObject> dys) {
        basedataIdTable.computeIfAbsent(baseDataEntity, k -> new ConcurrentHashMap<>()).put(id, dys);
    }
}
