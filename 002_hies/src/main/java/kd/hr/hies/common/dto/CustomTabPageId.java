package kd.hr.hies.common.dto;

/**
 * 自定义页签标识
 */
public class CustomTabPageId {
}
