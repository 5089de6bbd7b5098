/*
 * Event arguments for the point before template header columns are created. The only constructor
 * takes plain values, so getImportContext returns null for this type. headerWriterFormats holds
 * the header columns as key-value pairs, and f7BdWriteFormats holds the base-data sheet entries as
 * an untyped list. Both are null until set.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;

/**
 * 创建表头列前事件参数
 */
public class BeforeCreateHeaderColumnEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    // 表头列
    private List<KeyValue> headerWriterFormats;
    // 基础资料页签
    private List f7BdWriteFormats;

    public BeforeCreateHeaderColumnEventArgs(String extParams, String entityId, String entryKey, IFormView formView,
                                             String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    public List<KeyValue> getHeaderWriterFormats() {
        return headerWriterFormats;
    }

    public void setHeaderWriterFormats(List<KeyValue> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }

    public List getF7BdWriteFormats() {
        return f7BdWriteFormats;
    }

    public void setF7BdWriteFormats(List f7BdWriteFormats) {
        this.f7BdWriteFormats = f7BdWriteFormats;
    }
}
