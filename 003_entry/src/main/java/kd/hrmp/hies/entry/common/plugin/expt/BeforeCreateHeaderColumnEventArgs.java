/*
 * Event argument raised before header columns are created. It holds the caption list and the
 * base-data code-table formats, both null until their setters are called. Both fields are
 * transient, so serialization drops them.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

/**
 * 创建表头列前事件参数：表头列与码表页，插件可修改码表页
 */
public class BeforeCreateHeaderColumnEventArgs extends EntryExportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    private transient List<KeyValue> fieldCaptions;

    /**
     * Code-table sheet formats for base-data fields; a plug-in may replace this list through the
     * setter.
     */
    private transient List<F7BdWriteFormat> f7BdWriteFormats;

    public BeforeCreateHeaderColumnEventArgs(EntryExportContext exportContext) {
        super(exportContext);
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public void setFieldCaptions(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }

    public List<F7BdWriteFormat> getF7BdWriteFormats() {
        return f7BdWriteFormats;
    }

    public void setF7BdWriteFormats(List<F7BdWriteFormat> f7BdWriteFormats) {
        this.f7BdWriteFormats = f7BdWriteFormats;
    }
}
