/*
 * Carries the bill rows parsed from the import file to plugins just before validation runs.
 * Plugins may edit the list in place or swap in a new one with setBillDatas.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * @desc: 数据校验前事件参数
 */
@SdkPublic(scriptName = "数据校验前事件参数")
public class BeforeValidateEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = -8117940446302172709L;

    public BeforeValidateEventArgs(EntryImportContext context) {
        super(context);
    }

    // 待校验的单据数据
    private List<ImportBillData> billDatas;

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    /**
     * Replaces the list; later steps see whatever list is held here after all plugins return.
     */
    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }
}
