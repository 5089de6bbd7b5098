/*
 * Event arguments for the point before imported data is written back. rowData lists the bills to
 * write and is null until setRowData is called.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 数据回填前事件参数
 */
public class BeforeBackFillDataEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    public BeforeBackFillDataEventArgs(EntryImportContext context) {
        super(context);
    }

    // 待回填的行数据
    private List<ImportBillData> rowData;

    public List<ImportBillData> getRowData() {
        return rowData;
    }

    public void setRowData(List<ImportBillData> rowData) {
        this.rowData = rowData;
    }
}
