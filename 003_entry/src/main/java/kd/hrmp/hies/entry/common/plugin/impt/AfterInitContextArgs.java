/*
 * Event arguments for the point after the import context is set up. Besides the context, they hold
 * the unique fields, the base-data format settings and the fields to skip in validation, each null
 * until its setter runs.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 引入上下文初始化后事件参数
 */
public class AfterInitContextArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    public AfterInitContextArgs(EntryImportContext context) {
        super(context);
    }

    /**
     * Unlike the transient context in the base class, these values are serialized with the
     * arguments.
     */
    private List<String> uniqueFields;
    private Map<String, String> f7formatCfg;
    private Set<String> ignoreValidateField;

    public List<String> getUniqueFields() {
        return uniqueFields;
    }

    public void setUniqueFields(List<String> uniqueFields) {
        this.uniqueFields = uniqueFields;
    }

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }

    public Set<String> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(Set<String> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }
}
