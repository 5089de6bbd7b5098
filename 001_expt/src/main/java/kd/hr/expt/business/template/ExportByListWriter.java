/*
 * Writes a list-style export into one sheet. write builds column captions from the list's visible
 * fields and lets plugins adjust them. It then writes the header, works out the bill ids and
 * processes them in batches. Each batch goes through writeBatch, which fires afterQueryData and
 * turns every record into display values with convert. It then hands the rows to
 * ExportByListDataWriter and runs fireBeforeWriteData over only the rows that writer added. The
 * WriteDataByListContext is the state shared across batches, and its current row index is how each
 * batch finds the range it wrote.
 */
package kd.hr.expt.business.template;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.constant.MCConfigConstant;

/**
 * 随列表引出：第 0 行为列表列标题（列表有序号时首列为序号），数据从第 1 行起，
 * 由 ExportByListDataWriter 写出；选中引出时为列表选中的行，否则为列表过滤出的全部单据
 */
public class ExportByListWriter {

    private final ExportStart exportStart;

    private final ExportContext context;

    private final SXSSFWorkbook wb;

    private final ExportSheetStyle styles;

    /**
     * Reads the context once from exportStart; write later takes the ids, the export type and the
     * stop flag from this same context.
     */
    public ExportByListWriter(ExportStart exportStart, SXSSFWorkbook wb, ExportSheetStyle styles) {
        this.exportStart = exportStart;
        this.context = exportStart.getExportContext();
        this.wb = wb;
        this.styles = styles;
    }

    public void write() throws InterruptedException {
        BillList billList = context.getBillListClone();
        MainEntityType type = context.getMainEntityType();
        // Either sequence flag adds a leading sequence column and hides the entity's own seq and
        // fseq fields in the loop below.
        boolean showSeq = context.isExistSeq() || context.isExistFSeq();
        List<KeyValue> captions = new ArrayList<>();
        if (showSeq) {
            // The sequence caption gets a null extend array, and writeBatch uses that to leave
            // this column's value null instead of reading a field.
            captions.add(new KeyValue("seq", ResManager.loadKDString("序号", HiesExportRes.ExportByListHeaderWriter_1.resId(), HiesExportRes.COMPONENT_ID), null, 0));
        }
        for (String key : billList.getListFields()) {
            IDataEntityProperty prop = type.getProperties().get(key);
            // 不显示的内部字段（主键、基础资料的 _id）及序号字段（由序号列代替）不引出
            if (prop == null || prop.getDisplayName() == null || "id".equals(key) || (showSeq && ("seq".equals(key) || "fseq".equals(key)))) {
                continue;
            }
            // The type code is 2 for decimals, 3 for dates and date-times and 0 otherwise. The
            // extend array stores it together with the key and the decimal scale, which is 0 for
            // non-decimals.
            int colType = prop instanceof DecimalProp ? 2 : (prop instanceof DateProp || prop instanceof DateTimeProp ? 3 : 0);
            String caption = prop.getDisplayName().getLocaleValue();
            // The index is the caption's position in the list, so when the sequence column is
            // present the first field gets 1.
            captions.add(new KeyValue(key, caption, new Object[]{colType, key, prop instanceof DecimalProp ? ((DecimalProp) prop).getScale() : 0}, captions.size()));
        }
        BeforeCreateHeaderColumnEventArgs headerArgs = new BeforeCreateHeaderColumnEventArgs(context);
        headerArgs.setFieldCaptions(captions);
        // Plugins receive this captions list, and the header and every data row are then built
        // from the same list object.
        UserExportPluginEngine.fireUserPluginEvent(exportStart, "beforeCreateHeaderColumn", headerArgs);

        // The sheet is named after the main entity's display name.
        SXSSFSheet sheet = wb.createSheet(type.getDisplayName().getLocaleValue());
        SXSSFRow header = sheet.createRow(0);
        for (int i = 0; i < captions.size(); i++) {
            Cell cell = header.createCell(i);
            cell.setCellStyle(styles.getTitleStyle());
            cell.setCellValue(String.valueOf(captions.get(i).value));
        }
        // One context serves the whole export; its row index starts at 0, the header row, so the
        // first data row is 1.
        WriteDataByListContext writeContext = new WriteDataByListContext(wb, sheet, styles, captions, showSeq);

        List<Object> pkIds = context.getAllPkIds();
        // In selection mode without a precomputed id list, ids come from the list's selected rows.
        // Repeated keys are dropped and the first-seen order is kept, e.g. [5, 7, 5] becomes [5,
        // 7].
        if ("Select".equalsIgnoreCase(context.getExportType()) && (pkIds == null || pkIds.isEmpty())) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) context.getByListParam().get("selectedRows");
            pkIds = new ArrayList<>();
            for (Object pk : selectedRows.getPrimaryKeyValues()) {
                if (!pkIds.contains(pk)) {
                    pkIds.add(pk);
                }
            }
        }
        // With no ids at all the loop does not run and the sheet holds only the header.
        if (pkIds == null) {
            pkIds = new ArrayList<>(0);
        }
        // Ids are processed in fixed-size slices; with a batch size of 500, 1200 ids give slices
        // 0–499, 500–999 and 1000–1199.
        for (int start = 0; start < pkIds.size(); start += MCConfigConstant.WORKER_BATCH_SIZE) {
            // The stop flag is checked before each slice, so the export ends between batches and
            // rows already written stay in the sheet.
            if (context.isUserHasTerminator()) {
                throw new InterruptedException("export terminated");
            }
            List<Object> batch = pkIds.subList(start, Math.min(pkIds.size(), start + MCConfigConstant.WORKER_BATCH_SIZE));
            writeBatch(batch, captions, writeContext);
        }
    }

    private void writeBatch(List<Object> batch, List<KeyValue> captions, WriteDataByListContext writeContext) {
        // Loads the full records for the slice. The array is copied into an ArrayList so
        // afterQueryData plugins can add or remove records.
        DynamicObject[] datas = BusinessDataServiceHelper.load(batch.toArray(), context.getMainEntityType());
        AfterQueryDataEventArgs args = new AfterQueryDataEventArgs(context);
        args.setDataList(new ArrayList<>(Arrays.asList(datas)));
        UserExportPluginEngine.fireUserPluginEvent(exportStart, "afterQueryData", args);

        List<List<Object>> rows = new ArrayList<>();
        for (DynamicObject data : args.getDataList()) {
            List<Object> row = new ArrayList<>(captions.size());
            for (KeyValue caption : captions) {
                // Each row holds one value per caption, in caption order. The sequence column,
                // marked by its null extend, is left null here.
                row.add("seq".equals(caption.key) && caption.extend == null ? null : convert(data, (String) caption.key));
            }
            rows.add(row);
        }
        // The row index before writing, plus one, is the first new row, and after the data writer
        // runs the updated index is the last. An empty batch gives last below first, so no rows
        // reach the plugin.
        int firstRow = writeContext.getCurrentWriteRowIndex() + 1;
        new ExportByListDataWriter(rows, writeContext).write();
        fireBeforeWriteData(writeContext.getSheet(), firstRow, writeContext.getCurrentWriteRowIndex());
        // Progress counts the rows built, after any plugin filtering.
        exportStart.afterWriteBatch(rows.size());
    }

    /**
     * 列表显示的值：小数按字段精度，基础资料为名称，下拉为显示名称，多语言为当前语言文本，日期为 yyyy-MM-dd，日期时间为毫秒数
     */
    private Object convert(DynamicObject data, String key) {
        // Looks the key up on the record's own type; an unknown key yields null.
        IDataEntityProperty prop = data.getDynamicObjectType().getProperties().get(key);
        if (prop == null) {
            return null;
        }
        Object val = data.get(key);
        // Base data shows its name field, resolved to the current language when it is
        // multilingual.
        if (val instanceof DynamicObject && prop instanceof BasedataProp) {
            Object name = ((DynamicObject) val).get("name");
            return name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue() : name;
        } else if (val instanceof ILocaleString) {
            return ((ILocaleString) val).getLocaleValue();
        } else if (val instanceof Date) {
            // Date-times become epoch milliseconds, a Long that is returned directly because of
            // the else-if chain. Plain dates become yyyy-MM-dd text.
            return prop instanceof DateTimeProp ? (Object) ((Date) val).getTime() : new SimpleDateFormat("yyyy-MM-dd").format((Date) val);
        } else if (prop instanceof ComboProp && val != null) {
            // Combo values are looked up by the stored value's string through getItemByName.
            return ((ComboProp) prop).getItemByName(val.toString());
        } else if (val instanceof BigDecimal && prop instanceof DecimalProp) {
            // Decimals are wrapped with the field's scale. A BigDecimal on a non-decimal field
            // matches neither this branch nor the next and is returned unchanged.
            return new NumberPrecision((BigDecimal) val, null, ((DecimalProp) prop).getScale(), false, true, false);
        } else if (val instanceof Number && !(val instanceof BigDecimal)) {
            // Other numeric types are turned into BigDecimal through their string form, e.g.
            // Integer 42 gives 42 and Double 1.5 gives 1.5.
            return new BigDecimal(val.toString());
        }
        return val;
    }

    /**
     * 已写出的行交给 beforeWriteData：每格 {col, val, style}；插件改动的值与样式写回单元格
     */
    private void fireBeforeWriteData(SXSSFSheet sheet, int firstRow, int lastRow) {
        List<Map<Integer, Map<String, Object>>> rows = new ArrayList<>();
        // Rebuilds each written row from the sheet in cell order, keyed by column index. Numeric
        // cells give their double and all other cells their string value.
        for (int r = firstRow; r <= lastRow; r++) {
            Map<Integer, Map<String, Object>> line = new LinkedHashMap<>();
            for (Cell cell : sheet.getRow(r)) {
                Map<String, Object> cellMap = new HashMap<>(4);
                cellMap.put("col", cell.getColumnIndex());
                cellMap.put("val", cell.getCellType() == CellType.NUMERIC ? (Object) cell.getNumericCellValue() : cell.getStringCellValue());
                cellMap.put("style", cell.getCellStyle());
                line.put(cell.getColumnIndex(), cellMap);
            }
            rows.add(line);
        }
        BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs(context);
        args.setTplDataRows(rows);
        args.setSheetStyle(styles);
        UserExportPluginEngine.fireUserPluginEvent(exportStart, "beforeWriteData", args);
        // Writes back from the same row maps passed to the event, creating a cell when the column
        // has none.
        for (int i = 0; i < rows.size(); i++) {
            SXSSFRow row = sheet.getRow(firstRow + i);
            for (Map<String, Object> cellMap : rows.get(i).values()) {
                Cell cell = row.getCell((Integer) cellMap.get("col"));
                if (cell == null) {
                    cell = row.createCell((Integer) cellMap.get("col"));
                }
                cell.setCellStyle((CellStyle) cellMap.get("style"));
                Object val = cellMap.get("val");
                // Numbers are stored as doubles. A plain decimal string in a number-format style
                // is parsed, e.g. "12.50" under "0.00" becomes 12.5, while "1e5" stays text. A
                // null value leaves the old content but the style is still applied.
                if (val instanceof Number) {
                    cell.setCellValue(((Number) val).doubleValue());
                } else if (val != null && ExportByTplWriter.isNumberStyle(cell.getCellStyle()) && val.toString().matches("-?\\d+(\\.\\d+)?")) {
                    cell.setCellValue(Double.parseDouble(val.toString()));
                } else if (val != null) {
                    cell.setCellValue(val.toString());
                }
            }
        }
    }
}
