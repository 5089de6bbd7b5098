/*
 * Wraps EntryExcelCfgTplGenerator.genPreView in a Result, marking success with the generator's
 * data or failure with a message.
 */
package kd.hrmp.hies.entry.mservice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.dto.Result;
import kd.hrmp.hies.entry.business.template.EntryExcelCfgTplGenerator;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.mservice.api.IEntryTemplateService;

/**
 * 分录模板服务实现
 */
public class EntryTemplateService implements IEntryTemplateService {

    private static final Log LOG = LogFactory.getLog(EntryTemplateService.class);

    @Override
    public Result genPreView(DynamicObject template, Map<String, Object> mapParam) {
        Result result = new Result();
        try {
            result.setData(EntryExcelCfgTplGenerator.genPreView(template, mapParam));
            result.setSuccess(true);
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMsg(e.getMessage());
        } catch (Exception e) {
            // Other exceptions are logged and reported as a localized prefix followed by the
            // exception message.
            LOG.error(e);
            result.setSuccess(false);
            result.setMsg(ResManager.loadKDString("生成模板失败：", HiesEntryRes.EntryTemplateService_0.resId(), "hrmp-hies-entry") + e.getMessage());
        }
        return result;
    }
}
