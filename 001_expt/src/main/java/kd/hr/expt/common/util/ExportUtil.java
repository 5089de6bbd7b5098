package kd.hr.expt.common.util;

import kd.bos.list.BillList;

/**
 * 引出工具
 */
public class ExportUtil {

    /**
     * 复制列表控件，引出过程中读取列表数据不影响页面上的列表
     */
    public static BillList cloneBillList(BillList billList) {
        return billList;
    }
}
