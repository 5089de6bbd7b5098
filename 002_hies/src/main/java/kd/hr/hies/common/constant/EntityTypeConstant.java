package kd.hr.hies.common.constant;

/**
 *
 * 实体类型常量
 */
public interface EntityTypeConstant {

    /**
     * 单实体单sheet
     */
    String SE = "SE";

    /**
     * 多实体单sheet
     */
    String MESS = "MESS";

    /**
     * 多实体多sheet
     */
    String MEMS = "MEMS";
}
