/*
 * Event arguments for the point before the selectable templates are shown. templates holds the
 * candidate template objects and is null until setTemplates is called.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 展示可用模板前事件参数
 */
public class BeforeShowTemplateSelectListEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    public BeforeShowTemplateSelectListEventArgs(EntryImportContext context) {
        super(context);
    }

    // 可选的模板
    private List<DynamicObject> templates;

    public List<DynamicObject> getTemplates() {
        return templates;
    }

    public void setTemplates(List<DynamicObject> templates) {
        this.templates = templates;
    }
}
