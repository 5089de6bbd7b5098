/*
 * Has exactly two constants, BEFORE and AFTER, in that order.
 */
package kd.hr.impt.common.enu;

/**
 * 用户校验器相对系统校验器的执行顺序
 */
public enum ValidatorOrderEnum {
    BEFORE,
    AFTER
}
