/*
 * Event arguments for the point after one bill's data is parsed. data holds that parsed bill and
 * is null until setData is called.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 解析单据数据后事件参数
 */
public class AfterParseBillDataEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    public AfterParseBillDataEventArgs(EntryImportContext context) {
        super(context);
    }

    private ImportBillData data;

    public ImportBillData getData() {
        return data;
    }

    public void setData(ImportBillData data) {
        this.data = data;
    }
}
