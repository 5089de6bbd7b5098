/*
 * Writes a batch of list rows into a streaming POI sheet, one sheet row per data row, starting
 * just below the row index held in the shared WriteDataByListContext and moving that index forward
 * after each row. Each data row is a flat list of values. writeLine walks the caption tree in
 * order and recurses into grouped captions, while creatValueCell turns each value into one typed
 * cell. The field totalOffset is the single cursor that both picks the next value from the row and
 * sets the column it lands in, so it is reset before each row and advanced once per cell written.
 */
package kd.hr.expt.business.template;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.list.ListColumnType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.export.ExportSheetStyle;

import org.apache.commons.collections4.MapUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportByListDataWriter {
    private final static Log log = LogFactory.getLog(ExportByListDataWriter.class);
    private WriteDataByListContext context;
    private int totalOffset = 0;
    /**
     * When sequence numbers are shown, slot 0 of every row is overwritten, so these lists must be
     * mutable and keep that slot free.
     */
    private List<List<Object>> dataRows;

    public ExportByListDataWriter(List<List<Object>> dataRows, WriteDataByListContext context) {
        this.context = context;
        this.dataRows = dataRows;
    }

    public void write() {
        for (List<Object> row : dataRows) {
            // The shared counter is incremented before use, so a counter at 5 gives this row the
            // number 6.
            if (context.isShowSeq()) {
                row.set(0, context.getSeq().incrementAndGet());
            }
            totalOffset = 0;
            // Each row goes one below the last written index: with the context at 3, this row is
            // written at 4, and 4 is stored back for the next row.
            int rowCount = context.getCurrentWriteRowIndex();
            this.writeLine(context.getFieldCaptions(), row, ++rowCount);
            context.setCurrentWriteRowIndex(rowCount);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    public void writeLine(List<KeyValue> captions, List<Object> row, int rowIndex) {
        // Leaf captions take one value and one column each. Grouped captions recurse into their
        // child list, which keeps reading the same row from totalOffset, so child values must sit
        // next to each other in caption order. Once totalOffset reaches the row size, the
        // remaining captions write nothing.
        for (int i = 0; i < captions.size(); ++i) {
            if (row.size() > totalOffset) {
                KeyValue colInfo = captions.get(i);
                Object value = row.get(totalOffset);
                // extend[0] carries the column type code and is cast to Integer. Dynamic text list
                // columns get one cell even when their caption value is a KeyValue.
                boolean isDynamicTextList = colInfo.extend != null && (Integer) colInfo.extend[0] == ListColumnType.DynamicTextList.getValue();
                if (!(colInfo.value instanceof KeyValue) || isDynamicTextList) {
                    creatValueCell(value, colInfo.extend, rowIndex);
                } else if (colInfo.extend != null && (Integer) colInfo.extend[0] == ListColumnType.MergeColumn.getValue()) {
                    creatValueCell(value, colInfo.extend, rowIndex);
                } else {
                    writeLine((List) ((KeyValue) colInfo.value).value, row, rowIndex);
                }
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void creatValueCell(Object value, Object[] extend, int rowIndex) {
        SXSSFWorkbook wb = context.getWb();
        ExportSheetStyle styles = context.getStyles();
        SXSSFSheet sheet = context.getSheet();
        // Blank values become an empty text cell but still advance totalOffset, so later columns
        // stay aligned.
        if (StringUtils.isBlank(value)) {
            createCell(wb, getRow(sheet, rowIndex), totalOffset++, styles.getContentTextStyle()).setCellValue("");
        } else if (null == extend || extend.length < 3) {
            createCell(wb, getRow(sheet, rowIndex), totalOffset++, styles.getContentTextStyle()).setCellValue(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : (value == null ? "" : value.toString()));
        } else {
            // equals(2) compares against Integer 2, so only an Integer code of 2 selects numeric
            // handling here, and 3 selects date-time below.
            if (extend[0].equals(2)) {
                if (!(value instanceof NumberPrecision) && !(value instanceof Map)) {
                    // A bare BigDecimal is stored as a double with the default decimal style, so
                    // the spreadsheet sees a number. Other plain values become text.
                    if (value instanceof BigDecimal) {
                        createCell(wb, getRow(sheet, rowIndex), totalOffset++, styles.getContentDecimalStyle(wb, null)).setCellValue(((BigDecimal) value).doubleValue());
                    } else {
                        createCell(wb, getRow(sheet, rowIndex), totalOffset++, styles.getContentTextStyle()).setCellValue(value.toString());
                    }
                } else {
                    // Precision settings are gathered into a map, either from the NumberPrecision
                    // getters or by taking the value map itself, whose result entry defaults to
                    // "0". A NumberPrecision with a null result is written as zero.
                    Map<String, Object> dataMap = new HashMap();
                    BigDecimal decimal;
                    if (value instanceof NumberPrecision) {
                        NumberPrecision numberPrecisionVal = (NumberPrecision) value;
                        decimal = numberPrecisionVal.getResult();
                        if (decimal == null) {
                            decimal = new BigDecimal(0);
                        }

                        dataMap.put("sign", numberPrecisionVal.getSign());
                        dataMap.put("precision", numberPrecisionVal.getPrecision());
                        dataMap.put("showSign", numberPrecisionVal.isShowSign());
                        dataMap.put("groupingUsed", numberPrecisionVal.isGroupingUsed());
                        dataMap.put("stripTrailingZeros", numberPrecisionVal.isStripTrailingZeros());
                    } else {
                        dataMap = (Map) value;
                        decimal = new BigDecimal(MapUtils.getString(dataMap, "result", "0"));
                    }

                    // The style chosen for these settings also picks the formatter, because its
                    // data format string is the lookup key in getDecimalFormats. The formatted
                    // text, not the number, goes into the cell.
                    CellStyle contentDecimalStyle = styles.getContentDecimalStyle(wb, dataMap);
                    String val = styles.getDecimalFormats().get(contentDecimalStyle.getDataFormatString()).format(decimal);
                    createCell(wb, getRow(sheet, rowIndex), totalOffset++, contentDecimalStyle).setCellValue(val);
                }
            } else if (extend[0].equals(3)) {
                try {
                    String val;
                    // Long values are read as epoch milliseconds and printed as yyyy-MM-dd
                    // HH:mm:ss in the JVM default time zone. Anything else is written with
                    // toString.
                    if (value instanceof Long) {
                        Date datetime = new Date((Long) value);
                        val = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(datetime);
                    } else {
                        val = value.toString();
                    }

                    createCell(wb, getRow(sheet, rowIndex), totalOffset++, styles.getContentDefaultDatetimeStyle()).setCellValue(val);
                } catch (Exception e) {
                    createCell(wb, getRow(sheet, rowIndex), totalOffset++, styles.getContentDefaultDateStyle()).setCellValue(value.toString());
                }
            } else {
                createCell(wb, getRow(sheet, rowIndex), totalOffset++, styles.getContentTextStyle()).setCellValue(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : (value == null ? "" : value.toString()));
            }

        }
    }

    /**
     * Returns the existing row at this index or creates it, so repeated calls for the same index
     * add cells to one row instead of replacing it.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }

        return row;
    }

    protected static SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }
}
