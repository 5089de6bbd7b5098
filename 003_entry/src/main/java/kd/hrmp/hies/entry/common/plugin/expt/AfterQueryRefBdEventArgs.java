/*
 * Export-side event argument raised after a referenced base-data query; it adds nothing to its
 * parent and only passes the constructor arguments through.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.EntryBaseAfterQueryRefBdEventArgs;

/**
 * 引出时查询引用基础资料后事件参数
 */
public class AfterQueryRefBdEventArgs extends EntryBaseAfterQueryRefBdEventArgs {

    private static final long serialVersionUID = 1L;

    public AfterQueryRefBdEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }
}
