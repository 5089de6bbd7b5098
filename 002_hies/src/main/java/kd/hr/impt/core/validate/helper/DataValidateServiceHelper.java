package kd.hr.impt.core.validate.helper;

/**
 * 数据校验服务
 */
public class DataValidateServiceHelper {
}
