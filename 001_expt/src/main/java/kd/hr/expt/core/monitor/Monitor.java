/*
 * Collects counters and step timings into an ExportTrace and turns them into a JSON performance
 * log. Each timing key accumulates a count and a total. The average is filled in only by
 * computeAverageExpense, so that method must run before getPerformancelog if averages should
 * appear.
 */
package kd.hr.expt.core.monitor;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.hr.expt.core.init.ExportStart;

/**
 * 引出任务的监控：耗时与计数统计
 */
public class Monitor {

    private final ExportStart exportStart;

    private final ExportTrace exportTrace = new ExportTrace();

    public Monitor(ExportStart exportStart) {
        this.exportStart = exportStart;
    }

    public String getName() {
        return "monitor";
    }

    public ExportTrace getExportTrace() {
        return exportTrace;
    }

    public void addOtherTotalCount(String key, int count) {
        // Values must be Integer; merge adds to the stored count, so 3 then 4 gives 7.
        exportTrace.getOther().merge(key, count, (a, b) -> (Integer) a + (Integer) b);
    }

    public void addExpenseStatistics(Class<?> clazz, long expense, boolean isChild) {
        // Keys by simple class name, so classes with the same name in different packages share one
        // entry.
        addExpenseStatistics(clazz.getSimpleName(), expense, isChild);
    }

    public synchronized void addExpenseStatistics(String key, long expense, boolean isChild) {
        Map<String, Object> item = exportTrace.getExpense().computeIfAbsent(key, k -> new HashMap<>(4));
        item.merge("count", 1L, (a, b) -> (Long) a + (Long) b);
        item.merge("total", expense, (a, b) -> (Long) a + (Long) b);
        // Holds only the flag from the latest call for this key.
        item.put("child", isChild);
    }

    /**
     * 每个步骤的平均耗时 = 总耗时 / 次数
     */
    public synchronized void computeAverageExpense() {
        // Long division truncates: a total of 10 over a count of 3 gives 3. The count is at least
        // 1 because each entry is created by a merge of 1.
        exportTrace.getExpense().values().forEach(item -> item.put("average", (Long) item.get("total") / (Long) item.get("count")));
    }

    public String getPerformancelog() {
        Map<String, Object> log = new HashMap<>(4);
        log.put("other", exportTrace.getOther());
        log.put("billCount", exportTrace.getBillCount());
        log.put("expense", exportTrace.getExpense());
        return JSONObject.toJSONString(log);
    }
}
