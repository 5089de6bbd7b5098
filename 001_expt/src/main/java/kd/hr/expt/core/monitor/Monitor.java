package kd.hr.expt.core.monitor;

import kd.hr.expt.core.init.ExportStart;

/**
 * 引出任务的监控：耗时与计数统计
 */
public class Monitor {

    private final ExportStart exportStart;

    public Monitor(ExportStart exportStart) {
        this.exportStart = exportStart;
    }

    public void addOtherTotalCount(String key, int count) {
    }

    public void addExpenseStatistics(String key, long expense, boolean isChild) {
    }
}
