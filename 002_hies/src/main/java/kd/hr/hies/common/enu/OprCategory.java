package kd.hr.hies.common.enu;

/**
 * 引入方式
 */
public class OprCategory {

    /**
     * 仅新增
     */
    public static boolean isNew(String importType) {
        return kd.hr.hies.common.constant.OpTypeConstant.NEW.equalsIgnoreCase(importType);
    }
}
