package kd.hr.hies.common.enu;

/**
 * 引入方式
 */
public class OprCategory {
}
