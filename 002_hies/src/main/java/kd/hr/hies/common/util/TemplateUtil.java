package kd.hr.hies.common.util;

/**
 * 模板工具
 */
public class TemplateUtil {
}
