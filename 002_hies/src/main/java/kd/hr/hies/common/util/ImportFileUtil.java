package kd.hr.hies.common.util;

/**
 * 引入文件工具
 */
public class ImportFileUtil {
}
