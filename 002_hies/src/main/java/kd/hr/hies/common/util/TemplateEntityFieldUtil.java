package kd.hr.hies.common.util;

/**
 * 模板实体字段工具
 */
public class TemplateEntityFieldUtil {
}
