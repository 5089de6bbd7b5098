/*
 * Keeps a running count and sum of batch timings under one lock and turns their average into a
 * batch size.
 */
package kd.hr.expt.core.query;

import kd.hr.hies.common.constant.MCConfigConstant;

/**
 * 取数批量建议：按已完成批次的平均耗时调整每批条数，使一批的耗时接近标准耗时
 */
public class BatchSizeSuggester {

    private final int standExpense;

    private long times;

    private long totalExpense;

    public BatchSizeSuggester(int standExpense) {
        this.standExpense = standExpense;
    }

    public synchronized void addExpenseTimes(long expense) {
        times++;
        totalExpense += expense;
    }

    /**
     * 没有耗时记录时为最小建议条数；平均耗时为标准耗时的一半时条数加倍，限制在最小与最大条数之间
     */
    public synchronized int getSuggestBatchSize() {
        int min = MCConfigConstant.MIN_OP_SUGGEST_BATCH_SIZE;
        if (times == 0) {
            return min;
        }
        long average = Math.max(1L, totalExpense / times);
        // With min 100 and a standard of 2000, an average of 1000 gives 200, while 4000 gives 50,
        // which is raised to 100. The average is floored at 1 to avoid division by zero.
        long size = min * (long) standExpense / average;
        return (int) Math.max(min, Math.min(MCConfigConstant.CALLOP_MAXBATCHSIZE, size));
    }
}
