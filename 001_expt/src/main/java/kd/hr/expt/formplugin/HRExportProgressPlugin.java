/*
 * Shows export progress by reading the task's entries in the hies app cache, keyed by the taskPkId
 * custom parameter. A finished status shows the result's finished count and total cost. Otherwise,
 * the processing entry, when present, supplies the counts and the percentage.
 */
package kd.hr.expt.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.expt.business.ExportProgressHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 引出进度界面：按任务的应用缓存（status、processing、result）显示进度或完成信息；
 * 打开时显示一次，点击"刷新"（btnrefresh）时再读缓存
 */
public class HRExportProgressPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // click() refreshes for every click routed to this plug-in; only btnrefresh is registered.
        addClickListeners("btnrefresh");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ExportProgressHelper.initText(getView(), getView().getFormShowParameter().getCustomParam("exportFileName"));
        refresh();
    }

    @Override
    public void click(EventObject e) {
        refresh();
    }

    private void refresh() {
        // The cast to Object selects String.valueOf(Object), so a missing parameter becomes "null"
        // instead of failing.
        String taskId = String.valueOf((Object) getView().getFormShowParameter().getCustomParam("taskPkId"));
        IHRAppCache cache = HRAppCache.get("hies");
        String status = cache.get(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.EXPORT, "status"), String.class);
        if ("finished".equals(status)) {
            Map<String, Object> result = cache.get(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.EXPORT, "result"), Map.class);
            ExportProgressHelper.completeText(getView(), String.valueOf(result.get("finishedBillCount")), String.valueOf(result.get("totalCostStr")));
            return;
        }
        Map<String, Object> processing = cache.get(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.EXPORT, "processing"), Map.class);
        // Nothing is shown until the first processing entry has been written.
        if (processing != null) {
            Object cur = processing.get("finishedBillCount");
            Object total = processing.get("totalBillCount");
            ExportProgressHelper.progressText(getView(), cur == null ? null : cur.toString(), total == null ? null : total.toString(),
                    null, ((Number) processing.get("progress")).intValue());
        }
    }
}
