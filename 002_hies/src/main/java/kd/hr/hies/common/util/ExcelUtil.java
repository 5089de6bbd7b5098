package kd.hr.hies.common.util;

/**
 * Excel工具
 */
public class ExcelUtil {
}
