/*
 * Three hrpi_ query identifiers used as data permission control flags.
 */
package kd.hr.hies.common.constant;

/**
 * 人力云数据权限控制标识
 */
public interface HRPersonControlQueryType {
    String HRPI_EMPLOYEEF7QUERY ="hrpi_employeef7query";
    String HRPI_DEPEMPF7QUERY ="hrpi_depempf7query";
    String HRPI_PERSONF7QUERY ="hrpi_personf7query";

}
