/*
 * Import-side arguments for the point before referenced base data is queried. They add the current
 * batch of bill data and the query conditions taken from it. One constructor takes plain values
 * and leaves no import context; the other takes the context. Both lists are null until their
 * setters run.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.common.plugin.EntryBaseBeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 引入时查询引用基础资料前事件参数
 */
public class BeforeQueryRefBdEventArgs extends EntryBaseBeforeQueryRefBdEventArgs {

    private static final long serialVersionUID = 1L;

    // 本批引入数据
    private List<ImportBillData> billDataList;
    // 引入数据中的查询条件
    private List<Map<String, Object>> sourceCondition;

    public BeforeQueryRefBdEventArgs(String extParams, String entityId, String entryKey, IFormView formView,
                                     String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    public BeforeQueryRefBdEventArgs(EntryImportContext context) {
        super(context);
    }

    public List<ImportBillData> getBillDataList() {
        return billDataList;
    }

    public void setBillDataList(List<ImportBillData> billDataList) {
        this.billDataList = billDataList;
    }

    public List<Map<String, Object>> getSourceCondition() {
        return sourceCondition;
    }

    public void setSourceCondition(List<Map<String, Object>> sourceCondition) {
        this.sourceCondition = sourceCondition;
    }
}
