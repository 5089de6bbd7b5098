package kd.hr.expt.core.init;

import java.util.Map;

import kd.hr.hies.common.dto.Result;

/**
 * 引出任务调度
 */
public class ExportTaskDispatcher {

    private static final ExportTaskDispatcher INSTANCE = new ExportTaskDispatcher();

    public static ExportTaskDispatcher getInstance() {
        return INSTANCE;
    }

    public Result receivedNewTask(Map<String, Object> params) {
        throw new UnsupportedOperationException("export task");
    }

    public Result recoveryTask(Long taskPkid) {
        throw new UnsupportedOperationException("export task");
    }
}
