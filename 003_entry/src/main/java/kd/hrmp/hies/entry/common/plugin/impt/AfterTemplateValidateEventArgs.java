/*
 * Event arguments for the point after the template is checked. getEntryFields reads the entry's
 * fields from the import context on every call rather than keeping its own copy.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 模板校验后事件参数
 */
public class AfterTemplateValidateEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    public AfterTemplateValidateEventArgs(EntryImportContext context) {
        super(context);
    }

    public Map<String, IDataEntityProperty> getEntryFields() {
        return getImportContext().getEntryAllFields();
    }
}
