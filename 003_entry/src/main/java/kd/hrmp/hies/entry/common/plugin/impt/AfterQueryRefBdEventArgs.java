/*
 * Import-side arguments for the point after referenced base data is queried. One constructor takes
 * plain values and leaves no import context; the other takes the context. importInvoke is false
 * until setImportInvoke changes it.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.EntryBaseAfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 引入时查询引用基础资料后事件参数
 */
public class AfterQueryRefBdEventArgs extends EntryBaseAfterQueryRefBdEventArgs {

    private static final long serialVersionUID = 1L;

    private boolean importInvoke;

    public AfterQueryRefBdEventArgs(String extParams, String entityId, String entryKey, IFormView formView,
                                    String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    public AfterQueryRefBdEventArgs(EntryImportContext context) {
        super(context);
    }

    public boolean isImportInvoke() {
        return importInvoke;
    }

    public void setImportInvoke(boolean importInvoke) {
        this.importInvoke = importInvoke;
    }
}
