/*
 * Publishes task progress to the hies app cache, so other requests can read it by task id.
 */
package kd.hr.hies.common.task;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 引入引出任务的全局进度
 */
public class IEGlobalTaskUtil {

    /**
     * 进度写入应用缓存 "processing"：{progress}
     */
    public static void feedbackProgress(String taskId, int progress, String oprType) {
        // Each call replaces the whole cached map, so only the latest progress is kept; e.g. an
        // import for task 100 writes key import_100_processing.
        Map<String, Object> data = new HashMap<>(2);
        data.put("progress", progress);
        HRAppCache.get("hies").put(MethodUtil.getTaskCachePath(taskId, oprType, "processing"), data);
    }
}
