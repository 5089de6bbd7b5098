/*
 * Event arguments handed to export plugins before referenced base data is queried. The class only
 * passes the extension parameters, entity, entry key, form view and template type to its parent.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.EntryBaseBeforeQueryRefBdEventArgs;

/**
 * 引出时查询引用基础资料前事件参数
 */
public class BeforeQueryRefBdEventArgs extends EntryBaseBeforeQueryRefBdEventArgs {

    private static final long serialVersionUID = 1L;

    public BeforeQueryRefBdEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }
}
