/*
 * Starts export tasks from one shared instance. A new task first has its request parameters saved
 * as JSON on its hies_taskinfo record, together with page state when the page is open; recovery
 * rebuilds the parameters from that record. Both paths build a BigExcelExportTask that receives
 * this dispatcher, and run it either on the caller's thread or on a fixed pool, after taking a
 * permit from a semaphore sized by the same thread setting as the pool.
 */
package kd.hr.expt.core.init;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.Result;

/**
 * 引出任务调度：任务在线程池中执行，同时执行的任务数不超过 hr.hies.taskDispatcher.maxThread（默认 8）；
 * hr.hies.disableTaskQueue 为 true 时在调用线程中直接执行
 */
public class ExportTaskDispatcher {

    private static final ExportTaskDispatcher INSTANCE = new ExportTaskDispatcher();

    /**
     * Math.max(1, …) keeps a setting of 0 or less from producing zero permits.
     */
    private final Semaphore childThreadSemaphore = new Semaphore(Math.max(1, MCConfigConstant.getTaskDispatcherMaxThread()));

    private final AtomicInteger childThreadMonitor = new AtomicInteger(0);

    private final ThreadPool pool = ThreadPools.newFixedThreadPool("hies-export-task", Math.max(1, MCConfigConstant.getTaskDispatcherMaxThread()));

    public static ExportTaskDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * 新任务：请求参数记入任务记录（供恢复时使用），然后排队执行
     */
    public Result receivedNewTask(Map<String, Object> params) {
        // Overwrites any value from the caller, so a fresh submission is never marked as a
        // recovery.
        params.put("isRecoveryTask", false);
        IFormView view = SessionManager.getCurrent().getView((String) params.get("pageId"));
        // Page state is saved only when the page is open and the caller did not already supply
        // recoveryInfo, so a supplied value wins.
        if (view != null && params.get("recoveryInfo") == null) {
            // 页面参数与页面缓存，恢复任务时页面已关闭则据此重新打开
            Map<String, Object> recoveryInfo = new HashMap<>(2);
            recoveryInfo.put("pageJson", JSON.toJSONString(view.getFormShowParameter()));
            recoveryInfo.put("cacheMap", JSON.toJSONString(view.getPageCache().getAll()));
            params.put("recoveryInfo", recoveryInfo);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_taskinfo");
        DynamicObject task = helper.loadSingle(params.get("taskPkId"));
        // A missing task record does not stop the export, but recoveryTask will later reject this
        // task because it has no stored parameters.
        if (task != null) {
            task.set("reqparam", JSON.toJSONString(params));
            helper.save(task);
        }
        return execute(params);
    }

    /**
     * 恢复中断的任务：按任务记录中的请求参数重新执行
     */
    public Result recoveryTask(Long taskPkid) {
        DynamicObject task = new HRBaseServiceHelper("hies_taskinfo").loadSingle(taskPkid);
        if (task == null || task.getString("reqparam") == null) {
            throw new KDBizException("task " + taskPkid + " has no request parameters to recover.");
        }
        JSONObject params = JSON.parseObject(task.getString("reqparam"));
        params.put("isRecoveryTask", true);
        // The id comes from the argument and replaces whatever was stored.
        params.put("taskPkId", taskPkid);
        // getLong normalizes whatever numeric type JSON parsing produced into a Long; a missing
        // value stays null.
        params.put("userStartTime", params.getLong("userStartTime"));
        return execute(params);
    }

    private Result execute(Map<String, Object> params) {
        BigExcelExportTask task = new BigExcelExportTask(params, this, childThreadMonitor);
        if (MCConfigConstant.isDisableTaskQueue()) {
            // When the queue is disabled, the task runs synchronously, so the Result is built only
            // after the task has finished.
            run(task);
        } else {
            pool.submit(() -> {
                run(task);
            });
        }
        // In queued mode, success means only that the task was submitted; it says nothing about
        // the export's outcome.
        Result result = new Result();
        result.setSuccess(true);
        result.setData(params.get("taskPkId"));
        return result;
    }

    private Object run(BigExcelExportTask task) {
        try {
            // Blocks the running thread, whether it is the caller or a pool thread, until a permit
            // is free.
            childThreadSemaphore.acquire();
            return task.call();
        } catch (InterruptedException e) {
            // An interrupt during the wait or during the task restores the flag and returns null.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            // Other failures are wrapped in a KDBizException that carries only the message.
            throw new KDBizException(e.getMessage());
        }
    }

    public Semaphore getChildThreadSemaphore() {
        return childThreadSemaphore;
    }
}
