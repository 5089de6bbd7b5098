/*
 * Splits the primary keys into slices sized by the suggester and submits one loader task per slice
 * to its own pool. On the calling thread it repeatedly drains the bounded output queue and hands
 * batches of bills to the consumer. Submission is throttled by a semaphore sized by the worker
 * thread setting and, in serial mode, also by a one-permit semaphore; while waiting for a permit,
 * the main thread keeps draining. A loader reports failure through interruptMainThread, and either
 * termination flag ends dispatch with InterruptedException after the pool is closed.
 */
package kd.hr.expt.core.query;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.exception.KDBizException;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.expt.common.dto.BaseExportBillData;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hies.common.constant.MCConfigConstant;

/**
 * 取数调度：主键分片交给取数任务（DataLoadByTplTask 或按查询实体的 DataLoadByQueryCfgTask）并发执行，
 * 任务把单据放入输出队列，主线程从队列取出交给写入方
 */
public class QueryDispatcher {

    private final ExportStart exportStart;

    /**
     * Bounded, so loaders wait in putToOutQueue when the consumer falls behind.
     */
    private final BlockingQueue<BaseExportBillData> outQueue = new LinkedBlockingQueue<>(MCConfigConstant.QUEUE_SIZE);

    private final AtomicInteger childThreadMonitor = new AtomicInteger(0);

    private final Semaphore childThreadSemaphore;

    private final Semaphore serialModelSemaphore = new Semaphore(1);

    private final BatchSizeSuggester suggester;

    private final ThreadPool pool;

    private Object extObject;

    private Thread mainThread;

    public QueryDispatcher(ExportStart exportStart) {
        this.exportStart = exportStart;
        int threads = Math.max(1, MCConfigConstant.getWorkerMaxThread());
        this.childThreadSemaphore = new Semaphore(threads);
        this.pool = ThreadPools.newFixedThreadPool("hies-export-query", threads);
        Object stand = exportStart.getExportContext().getExtOption().get("queryStandexpense");
        // A "queryStandexpense" entry in the ext option overrides the configured standard time and
        // must be an Integer when present.
        this.suggester = new BatchSizeSuggester(stand == null ? MCConfigConstant.CALLOP_STANDEXPENSE : (Integer) stand);
    }

    /**
     * 按建议条数分片提交取数任务，并把队列中的单据成批交给 consumer，直到全部任务完成且队列取空
     */
    public void dispatch(List<Object> pkIds, Consumer<List<BaseExportBillData>> consumer) throws InterruptedException {
        synchronized (this) {
            // Recorded so interruptMainThread can wake this thread; synchronized on the same lock
            // as that method.
            mainThread = Thread.currentThread();
        }
        ExportContext context = exportStart.getExportContext();
        boolean byQueryCfg = context.getTplQueryEntityType() != null;
        List<Future<Object>> futures = new ArrayList<>();
        try {
            int start = 0;
            while (start < pkIds.size()) {
                // The size is asked for anew for each slice, so it follows timings recorded by
                // finished loaders. For example, 1000 keys with a steady suggestion of 300 give
                // slices 0-300, 300-600, 600-900 and 900-1000.
                int end = Math.min(pkIds.size(), start + suggester.getSuggestBatchSize());
                // Copied out of the subList view, so the task does not hold a view of the caller's
                // list.
                List<Object> slice = new ArrayList<>(pkIds.subList(start, end));
                start = end;
                if (context.isSerialModel()) {
                    // The serial permit is taken first, then the thread permit; both are taken by
                    // polling, not blocking.
                    acquire(serialModelSemaphore, consumer);
                }
                acquire(childThreadSemaphore, consumer);
                Callable<Object> task = byQueryCfg ? new DataLoadByQueryCfgTask(slice, this) : new DataLoadByTplTask(slice, this);
                futures.add(pool.submit(task));
            }
            // Loops until every future is done and the queue is empty; checking the futures as
            // well as the queue covers a loader that has not yet put its last bills.
            while (futures.stream().anyMatch(f -> !f.isDone()) || !outQueue.isEmpty()) {
                drain(consumer, 100);
            }
        } finally {
            synchronized (this) {
                mainThread = null;
            }
            // a failing loader's interrupt only wakes this thread: the stop is reported by the exception below
            if (context.isSysTerminator()) {
                // Thread.interrupted() also clears the flag, so it does not carry over into later
                // code on this thread.
                Thread.interrupted();
            }
            // The pool belongs to this dispatcher and is closed on every exit, normal or
            // exceptional.
            pool.close();
        }
        // Checked again after the loop, because the loop can end normally after a flag was set.
        if (context.isSysTerminator() || context.isUserHasTerminator()) {
            throw new InterruptedException("export terminated");
        }
    }

    private void acquire(Semaphore semaphore, Consumer<List<BaseExportBillData>> consumer) throws InterruptedException {
        // Polling with tryAcquire lets this thread keep emptying the queue while it waits for a
        // permit.
        while (!semaphore.tryAcquire()) {
            drain(consumer, 50);
        }
    }

    private void drain(Consumer<List<BaseExportBillData>> consumer, long waitMs) throws InterruptedException {
        ExportContext context = exportStart.getExportContext();
        // Because the stop check sits here, every wait, whether during submission or in the final
        // loop, notices a termination within about one poll interval.
        if (context.isSysTerminator() || context.isUserHasTerminator()) {
            throw new InterruptedException("export terminated");
        }
        // Waits up to waitMs for a first bill, then takes up to WORKER_BATCH_SIZE - 1 more without
        // waiting.
        BaseExportBillData first = outQueue.poll(waitMs, TimeUnit.MILLISECONDS);
        if (first == null) {
            return;
        }
        List<BaseExportBillData> batch = new ArrayList<>();
        batch.add(first);
        outQueue.drainTo(batch, MCConfigConstant.WORKER_BATCH_SIZE - 1);
        consumer.accept(batch);
    }

    /**
     * 放入输出队列，队列满时每次等待一秒，重试 retryCount 次仍放不进则失败
     */
    public void putToOutQueue(BaseExportBillData billData, int retryCount) {
        try {
            // With retryCount 3, a full queue is retried for about three seconds; a retryCount of
            // 0 or less fails at once.
            for (int i = 0; i < retryCount; i++) {
                if (outQueue.offer(billData, 1, TimeUnit.SECONDS)) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt stops the retries, restores the flag and falls through to the failure.
            Thread.currentThread().interrupt();
        }
        throw new KDBizException("putToOutQueue failed.");
    }

    /**
     * 取数任务出错时调用：置系统终止标识并中断主线程
     */
    public synchronized void interruptMainThread() {
        // The flag is set before the interrupt so that the woken main thread sees it in drain or
        // after its loop.
        exportStart.getExportContext().setSysTerminator(true);
        if (mainThread != null) {
            mainThread.interrupt();
        }
    }

    public ExportStart getExportStart() {
        return exportStart;
    }

    public AtomicInteger getChildThreadMonitor() {
        return childThreadMonitor;
    }

    public Semaphore getChildThreadSemaphore() {
        return childThreadSemaphore;
    }

    public Semaphore getSerialModelSemaphore() {
        return serialModelSemaphore;
    }

    public BatchSizeSuggester getSuggester() {
        return suggester;
    }

    public Object getExtObject() {
        return extObject;
    }

    public void setExtObject(Object extObject) {
        this.extObject = extObject;
    }
}
