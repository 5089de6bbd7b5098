package kd.hr.hies.common.util;

/**
 * Excel样式工具
 */
public class ExcelStyleUtil {
}
