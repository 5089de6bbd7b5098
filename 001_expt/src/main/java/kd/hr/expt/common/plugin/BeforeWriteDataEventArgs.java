/*
 * Hands plug-ins the template data rows and the sheet style just before they are written, so
 * values or styles can be changed at that point. Each row maps a column number to a map of cell
 * parts. The style field is transient, so it is dropped whenever the arguments are serialized.
 */
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.hr.expt.common.dto.ExportContext;
import kd.hr.hies.business.export.ExportSheetStyle;

/**
 * 数据写入前事件参数：每行为 列号 -> {col, val, style}
 */
public class BeforeWriteDataEventArgs extends ExportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    private List<Map<Integer, Map<String, Object>>> tplDataRows;

    private transient ExportSheetStyle sheetStyle;

    public BeforeWriteDataEventArgs(ExportContext exportContext) {
        super(exportContext);
    }

    public List<Map<Integer, Map<String, Object>>> getTplDataRows() {
        return tplDataRows;
    }

    public void setTplDataRows(List<Map<Integer, Map<String, Object>>> tplDataRows) {
        this.tplDataRows = tplDataRows;
    }

    public ExportSheetStyle getSheetStyle() {
        return sheetStyle;
    }

    public void setSheetStyle(ExportSheetStyle sheetStyle) {
        this.sheetStyle = sheetStyle;
    }
}
