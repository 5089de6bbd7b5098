/*
 * Holds one task's performance data in three maps: free counters, bill counts and per-step
 * timings. Monitor fills them and serializes all three to JSON.
 */
package kd.hr.expt.core.monitor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一次引出的跟踪信息：运行环境、单据数、各步骤耗时
 */
public class ExportTrace {

    /**
     * Monitor merges Integer counts into this map.
     */
    private final ConcurrentHashMap<String, Object> other = new ConcurrentHashMap<>(16);

    private final HashMap<String, Object> billCount = new HashMap<>(4);

    /**
     * 步骤 -> {count, total, average, child}
     */
    private final Map<String, Map<String, Object>> expense = new ConcurrentHashMap<>(16);

    public ConcurrentHashMap<String, Object> getOther() {
        return other;
    }

    public HashMap<String, Object> getBillCount() {
        return billCount;
    }

    public Map<String, Map<String, Object>> getExpense() {
        return expense;
    }
}
