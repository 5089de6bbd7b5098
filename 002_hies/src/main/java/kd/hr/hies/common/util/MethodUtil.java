package kd.hr.hies.common.util;

/**
 * 通用方法
 */
public class MethodUtil {
}
