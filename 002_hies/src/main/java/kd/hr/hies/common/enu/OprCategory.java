package kd.hr.hies.common.enu;

import kd.hr.hies.common.constant.OpTypeConstant;

/**
 * 引入方式
 */
public class OprCategory {

    /**
     * Only the pure update import counts as an update: "new" and "updateandnew" also create rows,
     * so their must-input rules stay as for new data.
     */
    public static boolean isUpdate(String importType) {
        return OpTypeConstant.UPDATE.equalsIgnoreCase(importType);
    }

    /**
     * 仅新增
     */
    public static boolean isNew(String importType) {
        return OpTypeConstant.NEW.equalsIgnoreCase(importType);
    }
}
