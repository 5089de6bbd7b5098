/*
 * Shared by the list writer and its data writer across every batch of one list export. It carries
 * the workbook, the single sheet, the styles and the captions, plus the mutable index of the last
 * written row.
 */
package kd.hr.expt.common.dto;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.entity.datamodel.KeyValue;
import kd.hr.hies.business.export.ExportSheetStyle;

/**
 * 随列表引出写数据的上下文：列标题、序号、当前写到的行
 */
public class WriteDataByListContext {

    private final SXSSFWorkbook wb;

    private final SXSSFSheet sheet;

    private final ExportSheetStyle styles;

    private final List<KeyValue> fieldCaptions;

    private final boolean showSeq;

    /**
     * One counter for the whole export, starting at 0; as an AtomicInteger it can be advanced and
     * read by any holder of this context.
     */
    private final AtomicInteger seq = new AtomicInteger(0);

    /**
     * Index of the last written row, starting at 0 for the header row. ExportByListWriter reads it
     * before and after each batch to find the rows just written, so the data writer must advance
     * it.
     */
    private int currentWriteRowIndex;

    public WriteDataByListContext(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, List<KeyValue> fieldCaptions, boolean showSeq) {
        this.wb = wb;
        this.sheet = sheet;
        this.styles = styles;
        this.fieldCaptions = fieldCaptions;
        this.showSeq = showSeq;
    }

    public SXSSFWorkbook getWb() {
        return wb;
    }

    public SXSSFSheet getSheet() {
        return sheet;
    }

    public ExportSheetStyle getStyles() {
        return styles;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public AtomicInteger getSeq() {
        return seq;
    }

    public int getCurrentWriteRowIndex() {
        return currentWriteRowIndex;
    }

    public void setCurrentWriteRowIndex(int currentWriteRowIndex) {
        this.currentWriteRowIndex = currentWriteRowIndex;
    }
}
