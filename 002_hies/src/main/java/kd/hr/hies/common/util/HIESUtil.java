package kd.hr.hies.common.util;

/**
 * 引入引出工具
 */
public class HIESUtil {
}
