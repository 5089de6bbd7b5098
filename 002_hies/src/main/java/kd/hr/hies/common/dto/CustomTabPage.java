package kd.hr.hies.common.dto;

/**
 * 自定义页签
 */
public class CustomTabPage {
}
