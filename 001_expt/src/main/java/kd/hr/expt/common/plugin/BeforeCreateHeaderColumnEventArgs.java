/*
 * Carries the header data given to plug-ins before header columns are created: a list of header
 * writer formats and a list of field captions as key-value pairs, alongside the export context
 * held by the base class. Both lists start empty rather than null, so they can be iterated without
 * a null check unless a setter stores null.
 */
package kd.hr.expt.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.KeyValue;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;

/**
 * 创建表头前事件参数：按模板引出时为表头格式，随列表引出时为列标题；另一项为空列表
 */
public class BeforeCreateHeaderColumnEventArgs extends ExportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    private List<ExportHeaderWriterFormat> headerWriterFormats = new ArrayList<>(0);

    private List<KeyValue> fieldCaptions = new ArrayList<>(0);

    public BeforeCreateHeaderColumnEventArgs(ExportContext exportContext) {
        super(exportContext);
    }

    public List<ExportHeaderWriterFormat> getHeaderWriterFormats() {
        return headerWriterFormats;
    }

    public void setHeaderWriterFormats(List<ExportHeaderWriterFormat> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public void setFieldCaptions(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }
}
