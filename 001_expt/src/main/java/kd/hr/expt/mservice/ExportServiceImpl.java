/*
 * Service entry points for export tasks: submitting a new task, recovering one by id, and running
 * the confirmation-message plugins. Task calls go to the ExportTaskDispatcher singleton.
 * runConfirmPlugin builds the plugin list from the request's operation and list plugin names,
 * fires beforeShowConfirmMessage with the incoming display name, content and page id, then returns
 * what the plugins left in the args. Failures in submitNewTask and runConfirmPlugin come back as
 * an unsuccessful Result with code "999" and the exception message.
 */
package kd.hr.expt.mservice;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.common.util.UserExportPluginUtil;
import kd.hr.expt.core.init.ExportTaskDispatcher;
import kd.hr.expt.mservice.api.IExportService;
import kd.hr.hies.common.dto.Result;

public class ExportServiceImpl implements IExportService {
    private static Log log = LogFactory.getLog(ExportServiceImpl.class);

    @Override
    public Result submitNewTask(Map<String, Object> params) {
        Result result = new Result();
        try {
            result = ExportTaskDispatcher.getInstance().receivedNewTask(params);
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setMsg(e.getMessage());
            result.setCode("999");
        }
        return result;
    }

    @Override
    public Result recoveryTask(Long taskPkid) {
        // There is no catch here, so a dispatcher failure propagates to the caller instead of
        // becoming a failed Result.
        return ExportTaskDispatcher.getInstance().recoveryTask(taskPkid);
    }

    @Override
    public Result runConfirmPlugin(Map<String, Object> mapParam) {

        Result result = new Result();
        result.setSuccess(true);
        try {
            String pageId = (String) mapParam.get("pageId");
            String opPlugins = (String) mapParam.get("opPlugins");
            String listPlugins = (String) mapParam.get("listPlugins");

            // A blank listPlugins yields an empty array, so no list plugins are looked up; e.g.
            // "a,b" gives two names.
            String[] splitPl = new String[]{} ;
            if(StringUtils.isNotBlank(listPlugins)){
                 splitPl = StringUtils.split(listPlugins, ",");
            }
            List<HRExportPlugin> hrExportPlugins  = UserExportPluginUtil.getHRExportPlugin( opPlugins ,null, UserExportPluginUtil.getListPlugin(Arrays.asList(splitPl)), null, null, null);

            // 确认信息插件前置事件
            BeforeShowConfirmMessageEventArgs args = new BeforeShowConfirmMessageEventArgs(null);
            args.setEntityNameDesc((String)mapParam.get("displayName"));
            args.setTips((String)mapParam.get("content"));
            // 可用于生成动态Tips
            args.setPageId(pageId);
            UserExportPluginEngine.fireUserPluginEvent(hrExportPlugins, "beforeShowConfirmMessage", args);

            // 回写结果
            Map<String, String> data = Maps.newHashMapWithExpectedSize(2);
            data.put("content", args.getTips());
            data.put("displayName", args.getEntityNameDesc());
            // extParam and formId carry whatever a plugin, such as ExportOtherEntityDataPlugin,
            // set on the args.
            data.put("extParam", args.getExtParams());
            data.put("formId", args.getFormId());
            result.setData(data);
        }catch (Exception e){
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
       return result;
    }
}
