package kd.hr.hies.common.util;

/**
 * 模板引出属性工具
 */
public class TemplateExportAttrUtil {
}
