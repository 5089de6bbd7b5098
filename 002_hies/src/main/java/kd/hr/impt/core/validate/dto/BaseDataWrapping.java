/*
 * Collects, for one base data field of an import entity, every value the imported rows give it,
 * and turns them into the query filters used to load the matching base data. Callers first set the
 * entity type and base data entity number, then add one JSON object of values per match key
 * through putWhere, and then call getQFiltrs. The use-org values gathered along the way are kept
 * in insertion order without duplicates. getBDRefPermQFilters needs entityType to be set
 * beforehand.
 */
package kd.hr.impt.core.validate.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * 一个基础资料字段（单据实体 + 基础资料实体 + 字段）要查询的条件：引入数据中的全部取值
 */
public class BaseDataWrapping {

    private final IBasedataField prop;
    private final Set<String> selectFields;
    private MainEntityType entityType;
    private String baseDataEntityNum;
    private boolean baseDataCtrl;
    private boolean allowDisableData;
    private String useOrgFieldKey;
    /**
     * A LinkedHashSet keeps use-org values in first-seen order and drops repeats.
     */
    private final Set<Object> useOrgValue = new LinkedHashSet<>();
    /** 匹配键 -> 引入的基础资料取值 */
    private final Map<Object, JSONObject> whereMap = new LinkedHashMap<>();
    /**
     * A mutable list handed out by its getter, so callers fill it directly.
     */
    private final List<Map<String, Object>> sourceCondition = new ArrayList<>();

    public BaseDataWrapping(IBasedataField prop, Set<String> selectFields) {
        this.prop = prop;
        this.selectFields = selectFields;
    }

    public IBasedataField getProp() {
        return prop;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public String getBaseDataEntityNum() {
        return baseDataEntityNum;
    }

    public void setBaseDataEntityNum(String baseDataEntityNum) {
        this.baseDataEntityNum = baseDataEntityNum;
    }

    public boolean isBaseDataCtrl() {
        return baseDataCtrl;
    }

    public void setBaseDataCtrl(boolean baseDataCtrl) {
        this.baseDataCtrl = baseDataCtrl;
    }

    public boolean isAllowDisableData() {
        return allowDisableData;
    }

    public void setAllowDisableData(boolean allowDisableData) {
        this.allowDisableData = allowDisableData;
    }

    public String getUseOrgFieldKey() {
        return useOrgFieldKey;
    }

    public void setUseOrgFieldKey(String useOrgFieldKey) {
        this.useOrgFieldKey = useOrgFieldKey;
    }

    public Set<Object> getUseOrgValue() {
        return useOrgValue;
    }

    /** 累加使用组织 */
    public void setUseOrgValue(Object useOrgValue) {
        // Adds to the set instead of replacing it; adding the same org twice leaves one entry.
        this.useOrgValue.add(useOrgValue);
    }

    public void putWhere(Object key, JSONObject value) {
        whereMap.put(key, value);
    }

    public Map<Object, JSONObject> getWhereMap() {
        return whereMap;
    }

    public List<Map<String, Object>> getSourceCondition() {
        return sourceCondition;
    }

    public boolean isHRPersonProp() {
        return prop instanceof IQueryProp;
    }

    /** 自定义查询的匹配键前缀 */
    public String getHRControlQueryKey(String prefix) {
        return prefix;
    }

    /**
     * 查询条件：引入的每个属性取值 in (...)，多个属性之间为或；再加上默认过滤（启用状态）。没有取值时为 null
     */
    public QFilter[] getQFiltrs(BaseDataContainer container) {
        // Groups the values by property name across all rows, so each property becomes one "in"
        // clause instead of one clause per row.
        Map<String, Set<Object>> valuesByProp = new HashMap<>();
        for (JSONObject where : whereMap.values()) {
            where.forEach((key, value) -> {
                // Null values are skipped, and so are keys starting with "$", which are never
                // turned into query conditions.
                if (value != null && !key.startsWith("$")) {
                    valuesByProp.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
                }
            });
        }
        QFilter filter = null;
        for (Map.Entry<String, Set<Object>> entry : valuesByProp.entrySet()) {
            // Example: rows {number:"A", name:"X"} and {number:"B"} give number in [A, B] OR name
            // in [X]; because valuesByProp is a HashMap, the order of the OR terms is not fixed.
            QFilter temp = new QFilter(entry.getKey(), "in", new ArrayList<>(entry.getValue()));
            filter = filter == null ? temp : filter.or(temp);
        }
        if (filter == null) {
            // With no usable values there is nothing to match, and callers get null rather than a
            // filter that would select everything.
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        // The default filters from ImportServiceHelper depend on the base data entity and on
        // whether disabled data is allowed; they sit beside the OR filter as separate array
        // entries.
        filters.addAll(ImportServiceHelper.getDefaultQFilter(baseDataEntityNum, allowDisableData));
        return filters.toArray(new QFilter[0]);
    }

    /**
     * 引用基础资料的数据规则；没有数据规则时为 null
     */
    public QFilter getBDRefPermQFilters() {
        // Throws a NullPointerException if setEntityType was not called first, because the entity
        // name and app id are read from entityType.
        return DataValidateServiceHelper.getDataRuleForBdProp(entityType.getName(), entityType.getAppId(),
                prop.getName(), "47150e89000000ac");
    }
}
