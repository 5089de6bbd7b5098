package kd.hrmp.hies.entry.mservice.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.dto.Result;

/**
 * 分录模板服务
 */
public interface IEntryTemplateService {

    /**
     * 按分录模板生成引入模板文件，成功时 data 为文件下载地址
     *
     * @param template 分录模板（hies_entry_tpl）
     * @param mapParam 生成参数：sheetTplUrl、formId、appId、source、fieldstyle、fieldmerge 等
     */
    Result genPreView(DynamicObject template, Map<String, Object> mapParam);
}
