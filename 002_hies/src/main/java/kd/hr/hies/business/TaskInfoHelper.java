package kd.hr.hies.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.dto.TaskInfo;

/**
 * 任务信息的写回与耗时文本
 */
public class TaskInfoHelper {

    /**
     * 耗时文本，忽略毫秒：3725000 毫秒为 "1小时2分5秒"，不足一秒为 "0秒"
     */
    public static String costTimeIgnoreMs(Long end, Long start) {
        if (end == null || start == null) {
            return "";
        }
        long seconds = Math.max(0L, (end - start) / 1000);
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(String.format(ResManager.loadKDString("%s小时", HiesCommonRes.TaskInfoHelper_1.resId(), "hrmp-hies-common"), hours));
        }
        if (hours > 0 || minutes > 0) {
            text.append(String.format(ResManager.loadKDString("%s分", HiesCommonRes.TaskInfoHelper_2.resId(), "hrmp-hies-common"), minutes));
        }
        text.append(String.format(ResManager.loadKDString("%s秒", HiesCommonRes.TaskInfoHelper_3.resId(), "hrmp-hies-common"), seconds % 60));
        return text.toString();
    }

    /**
     * 把任务信息中已设置的项写回任务记录
     */
    public static void doUpdate(TaskInfo info) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_taskinfo");
        DynamicObject task = helper.loadSingle(info.getId());
        if (task == null) {
            return;
        }
        setIfNotNull(task, "totalamount", info.getTotalamount());
        setIfNotNull(task, "sucamount", info.getSucamount());
        setIfNotNull(task, "failamount", info.getFailamount());
        setIfNotNull(task, "etime", info.getEtime());
        setIfNotNull(task, "totalcost", info.getTotalcost());
        setIfNotNull(task, "progress", info.getProgress());
        setIfNotNull(task, "downloadfileurl", info.getDownloadfileurl());
        setIfNotNull(task, "status", info.getStatus() == null ? null : info.getStatus().getValue());
        setIfNotNull(task, "result", info.getResult() == null ? null : info.getResult().getValue());
        setIfNotNull(task, "inttime", info.getInttime());
        setIfNotNull(task, "performancelog_tag", info.getPerformancelog());
        setIfNotNull(task, "systemerrlog_tag", info.getSystemerrlog());
        setIfNotNull(task, "pluginrunlog_tag", info.getPluginrunlog());
        helper.save(task);
    }

    private static void setIfNotNull(DynamicObject task, String field, Object value) {
        if (value != null) {
            task.set(field, value);
        }
    }
}
