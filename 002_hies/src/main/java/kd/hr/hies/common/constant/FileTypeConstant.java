/*
 * File extensions with their leading dot, so data plus XLSX gives data.xlsx.
 */
package kd.hr.hies.common.constant;

public interface FileTypeConstant {

    String XLSX = ".xlsx";
    String CSV = ".csv";

}
