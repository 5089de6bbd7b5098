/*
 * Shared by ExportByTplWriter and the query dispatcher: fieldMap is filled before dispatch, and
 * childRelateValus is read afterwards to load each child.
 */
package kd.hr.expt.common.dto;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 多实体多页签引出时，主实体取数过程中记下的关联值：子实体 -> 主实体右侧字段的值
 */
public class MEMSQueryRecord {

    /**
     * 子实体 -> "左侧字段,右侧字段"
     */
    private final Map<String, String> fieldMap = new LinkedHashMap<>();

    /**
     * Maps child entity id to recorded values; a missing or empty set makes the writer skip that
     * child.
     */
    private final Map<String, Set<Object>> childRelateValus = new HashMap<>();

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public Map<String, Set<Object>> getChildRelateValus() {
        return childRelateValus;
    }
}
