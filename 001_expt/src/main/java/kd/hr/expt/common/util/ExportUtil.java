/*
 * Builds a second list control that has the same key, view, selected rows and select-all flag as
 * the given one.
 */
package kd.hr.expt.common.util;

import kd.bos.list.BillList;

/**
 * 引出工具
 */
public class ExportUtil {

    /**
     * 复制列表控件（同一页面、同一列表，选中行为引出开始时的副本），引出过程中页面上列表的变化不影响引出
     */
    public static BillList cloneBillList(BillList billList) {
        BillList clone = new BillList();
        clone.setKey(billList.getKey());
        clone.setView(billList.getView());
        clone.getSelectedRows().addAll(billList.getSelectedRows());
        clone.getEntryState().setSelectAllRows(billList.isSelectedAll());
        return clone;
    }
}
