package kd.hr.hies.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 引入引出模板配置（hies_diaetplconf）
 */
public class TemplateConfService {

    public static DynamicObject load(Long tplPkId) {
        return BusinessDataServiceHelper.loadSingle(tplPkId, "hies_diaetplconf");
    }
}
