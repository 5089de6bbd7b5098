package kd.hr.hies.business;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.enu.TaskState;

/**
 * 引入引出任务（hies_taskinfo）
 */
public class TaskService {

    /**
     * 任务开始执行：状态置为进行中并记下开始时间
     */
    public static void updateTaskAFOOTStatus(Long taskPkId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_taskinfo");
        DynamicObject task = helper.loadSingle(taskPkId);
        if (task == null) {
            return;
        }
        task.set("status", TaskState.AFOOT.getValue());
        task.set("stime", new Date());
        helper.save(task);
    }
}
