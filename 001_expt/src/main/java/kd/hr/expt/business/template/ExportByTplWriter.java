/*
 * Writes an export laid out like the import template. write first groups the template's selected
 * fields into per-entity column blocks with buildFormats, lets plugins adjust them, and writes the
 * header rows; sheetOf creates each sheet on first use. Bill ids then go to QueryDispatcher, which
 * calls writeBills for each batch. writeBills builds cell maps through addLines and convert, and
 * writeRows writes them after beforeWriteData. For MEMS templates without a query entity,
 * writeMemsChildren fills the child sheets afterwards from relation values held in a
 * MEMSQueryRecord.
 */
package kd.hr.expt.business.template;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.dto.BaseExportBillData;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.MEMSExportBillData;
import kd.hr.expt.common.dto.MEMSQueryRecord;
import kd.hr.expt.common.dto.MESSExportBillData;
import kd.hr.expt.common.dto.SingleExportBillData;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.expt.core.query.DataLoadByTplTask;
import kd.hr.expt.core.query.QueryDispatcher;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;

/**
 * 按模板引出的写入：表头与引入模板相同（第 0 行模板名称 # 编码，第 1 行实体名称 # 标识，第 2 行填写说明，
 * 第 3 行字段标识，第 4 行字段名称），数据从第 5 行起。SE 与 MESS 为一个页签，实体块从左到右排列；
 * MEMS 每个实体一个页签。
 */
public class ExportByTplWriter {

    /**
     * Rows 0–4 hold the template header, so every sheet's first data row is 5.
     */
    private static final int DATA_START_ROW = 5;

    private final ExportStart exportStart;

    private final ExportContext context;

    private final SXSSFWorkbook wb;

    private final ExportSheetStyle styles;

    private final DynamicObject tpl;

    private final String mainEntity;

    /**
     * The template kind is compared case-insensitively: MEMS gives one sheet per entity, and any
     * other value gives one shared sheet.
     */
    private final String entityType;

    /**
     * Column blocks in sheet order; writeHeader and addLines walk this list, and plugins receive
     * it before the headers are written.
     */
    private final List<ExportHeaderWriterFormat> formats = new ArrayList<>();

    /**
     * Maps entity id to sheet under MEMS; otherwise there is a single entry keyed by the main
     * entity.
     */
    private final Map<String, SXSSFSheet> sheets = new HashMap<>();

    /**
     * Next free row per sheet. It is set to DATA_START_ROW when the sheet is created and advanced
     * by one for each written line.
     */
    private final Map<SXSSFSheet, Integer> nextRows = new HashMap<>();

    /**
     * 实体 -> 字段 -> 模板行
     */
    private final Map<String, Map<String, DynamicObject>> tplFields = new LinkedHashMap<>();

    /**
     * Reads the template, the main entity name and the template kind once; the context must
     * already hold a template.
     */
    public ExportByTplWriter(ExportStart exportStart, SXSSFWorkbook wb, ExportSheetStyle styles) {
        this.exportStart = exportStart;
        this.context = exportStart.getExportContext();
        this.wb = wb;
        this.styles = styles;
        this.tpl = context.getTpl();
        this.mainEntity = context.getMainEntityType().getName();
        this.entityType = tpl.getString("entitytype");
    }

    public void write() throws InterruptedException {
        buildFormats();
        BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs(context);
        args.setHeaderWriterFormats(formats);
        UserExportPluginEngine.fireUserPluginEvent(exportStart, "beforeCreateHeaderColumn", args);
        // Headers are written from this writer's formats list after plugins have had it, so
        // changes they make to that list show in the header.
        for (ExportHeaderWriterFormat format : formats) {
            writeHeader(format);
        }
        QueryDispatcher dispatcher = new QueryDispatcher(exportStart);
        MEMSQueryRecord record = null;
        // A relation record is built only for MEMS when no query entity type is set, and only then
        // are child sheets filled after the main pass.
        if ("MEMS".equalsIgnoreCase(entityType) && context.getTplQueryEntityType() == null) {
            record = new MEMSQueryRecord();
            for (DynamicObject relation : tpl.getDynamicObjectCollection("entityrelation")) {
                String left = relation.getString("relationleftprop");
                String right = relation.getString("relationrightprop");
                if (StringUtils.isNotEmpty(left) && StringUtils.isNotEmpty(right)) {
                    // Stores "left,right" with everything up to the first dot removed from each
                    // side, e.g. "entry.pid" becomes "pid"; a name without a dot is kept whole.
                    // Relations missing either side are left out.
                    record.getFieldMap().put(relation.getString("rentity.id"),
                            left.substring(left.indexOf('.') + 1) + "," + right.substring(right.indexOf('.') + 1));
                }
            }
            dispatcher.setExtObject(record);
        }
        // A null id list becomes empty, so only headers are written.
        List<Object> pkIds = context.getAllPkIds() == null ? new ArrayList<>(0) : context.getAllPkIds();
        // writeBills is called for each batch the dispatcher produces.
        dispatcher.dispatch(pkIds, this::writeBills);
        // Child sheets are written only after every main bill has gone through the dispatcher.
        if (record != null) {
            writeMemsChildren(record, dispatcher);
        }
    }

    /**
     * 勾选的模板字段按实体分块：主实体在前，关联实体按关联顺序
     */
    private void buildFormats() {
        // Only template rows that are fields and marked for import become columns, and rows
        // without a child entity belong to the main entity. A repeated field number replaces the
        // earlier row but keeps its first position.
        for (DynamicObject row : tpl.getDynamicObjectCollection("tpltreeentryentity")) {
            if (!row.getBoolean("isfield") || !row.getBoolean("isimport")) {
                continue;
            }
            String entity = row.getString("childentity");
            tplFields.computeIfAbsent(StringUtils.isEmpty(entity) ? mainEntity : entity, k -> new LinkedHashMap<>())
                    .put(row.getString("fieldnumber"), row);
        }
        // Block order is the main entity first, then either the query entity's join aliases or the
        // template's related entities; SE uses the main entity only.
        List<String> entities = new ArrayList<>();
        entities.add(mainEntity);
        if (context.getTplQueryEntityType() != null) {
            // 按查询实体引出时，关联实体为查询实体的关联实体（别名即实体标识）
            context.getTplQueryEntityType().getJoinEntitys().forEach(join -> entities.add(join.getAlias()));
        } else if (!"SE".equalsIgnoreCase(entityType)) {
            for (DynamicObject relation : tpl.getDynamicObjectCollection("entityrelation")) {
                entities.add(relation.getString("rentity.id"));
            }
        }
        // SE and MESS share one sheet, and each block starts where the previous one ended. For
        // example, a main block with 3 fields uses columns 0–2 and a child with 2 fields uses 3–4.
        // Under MEMS every block starts at column 0 of its own sheet.
        boolean oneSheet = !"MEMS".equalsIgnoreCase(entityType);
        int col = 0;
        for (String entity : entities) {
            Map<String, DynamicObject> fields = tplFields.get(entity);
            // Entities with no selected field get no block and take no columns.
            if (fields == null) {
                continue;
            }
            ExportHeaderWriterFormat format = new ExportHeaderWriterFormat();
            format.setEntityId(entity);
            format.getFields().addAll(fields.keySet());
            format.setStartColNumber(oneSheet ? col : 0);
            col += fields.size();
            if (oneSheet) {
                // 同一页签上，其后的实体块都是本块的 next：本块增减列时它们随之平移
                formats.forEach(f -> f.getNext().add(format));
            }
            formats.add(format);
        }
    }

    /**
     * Creates a sheet on first request and writes its fixed rows 0 and 2; rows 1, 3 and 4 come
     * from writeHeader. Characters Excel forbids in sheet names (\ / ? * [ ] :) become
     * underscores.
     */
    private SXSSFSheet sheetOf(String entity) {
        String key = "MEMS".equalsIgnoreCase(entityType) ? entity : mainEntity;
        return sheets.computeIfAbsent(key, k -> {
            String name = EntityMetadataCache.getDataEntityType(k).getDisplayName().getLocaleValue();
            SXSSFSheet sheet = wb.createSheet(name.replaceAll("[\\\\/?*\\[\\]:]", "_"));
            // The data cursor is registered together with the sheet, so writeRows finds an entry
            // for every sheet returned here.
            nextRows.put(sheet, DATA_START_ROW);
            SXSSFRow r0 = row(sheet, 0);
            cell(r0, 0, styles.getContentTextStyle()).setCellValue(tpl.getString("name") + " # " + tpl.getString("number"));
            String instruction = tpl.getString("instruction");
            SXSSFRow r2 = row(sheet, 2);
            // Without an instruction the row is hidden and filled with fixed text, so the five-row
            // header layout stays intact.
            if (StringUtils.isEmpty(instruction)) {
                r2.setZeroHeight(true);
                instruction = ResManager.loadKDString("模板填写说明行，请勿删除。", "ExportByTplWriter_1", "hrmp-hies-export");
            }
            cell(r2, 0, styles.getContentTextStyle()).setCellValue(instruction);
            return sheet;
        });
    }

    /**
     * Writes one block's header: the entity caption at the block's first column in row 1, field
     * keys in row 3 and titles in row 4.
     */
    private void writeHeader(ExportHeaderWriterFormat format) {
        SXSSFSheet sheet = sheetOf(format.getEntityId());
        MainEntityType type = EntityMetadataCache.getDataEntityType(format.getEntityId());
        int start = format.getStartColNumber();
        cell(row(sheet, 1), start, styles.getContentTextStyle()).setCellValue(type.getDisplayName().getLocaleValue() + " # " + format.getEntityId());
        Map<String, DynamicObject> fields = tplFields.getOrDefault(format.getEntityId(), new HashMap<>());
        List<String> keys = format.getFields();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            IDataEntityProperty prop = type.getProperties().get(key);
            // Title preference is the entity property's display name, then the template's field
            // name, then the bare key.
            String title = key;
            if (prop != null && prop.getDisplayName() != null) {
                title = prop.getDisplayName().getLocaleValue();
            } else if (fields.containsKey(key) && StringUtils.isNotEmpty(fields.get(key).getString("fieldname"))) {
                title = fields.get(key).getString("fieldname");
            }
            // row reuses existing rows, so blocks that share a sheet add cells to the same header
            // rows.
            cell(row(sheet, 3), start + i, styles.getContentTextStyle()).setCellValue(key);
            cell(row(sheet, 4), start + i, styles.getTitleStyle()).setCellValue(title);
        }
    }

    /**
     * 一批单据转为行，按页签触发 beforeWriteData 后写出
     */
    private void writeBills(List<BaseExportBillData> bills) {
        // Lines are grouped per sheet in first-seen order, and each group becomes one
        // beforeWriteData event.
        Map<SXSSFSheet, List<Map<Integer, Map<String, Object>>>> rowsBySheet = new LinkedHashMap<>();
        int finished = 0;
        for (BaseExportBillData bill : bills) {
            // Only main-entity bills count as finished, so MEMS child batches report 0 progress.
            if (mainEntity.equals(bill.getEntityId())) {
                finished++;
            }
            if (bill instanceof SingleExportBillData) {
                addLines(rowsBySheet, Collections.singletonMap(mainEntity, new DynamicObject[]{((SingleExportBillData) bill).getData()}));
            } else if (bill instanceof MEMSExportBillData) {
                // A MEMS bill without a record adds no line.
                if (((MEMSExportBillData) bill).getData() != null) {
                    addLines(rowsBySheet, Collections.singletonMap(bill.getEntityId(), new DynamicObject[]{((MEMSExportBillData) bill).getData()}));
                }
            } else if (bill instanceof MESSExportBillData) {
                addLines(rowsBySheet, ((MESSExportBillData) bill).getEntityData());
            }
        }
        rowsBySheet.forEach(this::writeRows);
        exportStart.afterWriteBatch(finished);
    }

    /**
     * 一张单据占若干行：行数为各实体数据条数的最大值；主实体的值只写在首行，
     * 系统参数"引出时自动填充父分录"开启时每行都写
     */
    private void addLines(Map<SXSSFSheet, List<Map<Integer, Map<String, Object>>>> rowsBySheet, Map<String, DynamicObject[]> entityData) {
        // A bill spans as many lines as its longest entity array, and at least one. For example, a
        // main record plus 3 child records gives 3 lines.
        int lines = 1;
        for (DynamicObject[] datas : entityData.values()) {
            lines = Math.max(lines, datas.length);
        }
        for (int i = 0; i < lines; i++) {
            Map<Integer, Map<String, Object>> line = new LinkedHashMap<>();
            SXSSFSheet sheet = null;
            for (ExportHeaderWriterFormat format : formats) {
                DynamicObject[] datas = entityData.get(format.getEntityId());
                if (datas == null) {
                    continue;
                }
                sheet = sheetOf(format.getEntityId());
                // Past an entity's last record its cells stay empty. The exception is when
                // fill-parent is on and that entity has exactly one record, which then repeats on
                // every line; this holds for any entity, not only the main one.
                DynamicObject data = i < datas.length ? datas[i] : (context.isFillParent() && datas.length == 1 ? datas[0] : null);
                // If every array is empty, the single line is still added and becomes an empty
                // row.
                if (data == null) {
                    continue;
                }
                for (int c = 0; c < format.getFields().size(); c++) {
                    int col = format.getStartColNumber() + c;
                    line.put(col, convert(data, format.getFields().get(c), col));
                }
            }
            // sheet is the one for the last block that had data, which is the same sheet for every
            // block in one-sheet mode. A line whose entities match no block is dropped.
            if (sheet != null) {
                rowsBySheet.computeIfAbsent(sheet, k -> new ArrayList<>()).add(line);
            }
        }
    }

    /**
     * Builds one cell map {col, val, style}. A key missing from the record's type gives a null
     * value in text style.
     */
    private Map<String, Object> convert(DynamicObject data, String key, int col) {
        Map<String, Object> cell = new HashMap<>(4);
        cell.put("col", col);
        CellStyle style = styles.getContentTextStyle();
        Object val = null;
        IDataEntityProperty prop = data.getDynamicObjectType().getProperties().get(key);
        if (prop != null) {
            val = data.get(key);
            if (val instanceof DynamicObject) {
                // Single base data is written as its number.
                val = ((DynamicObject) val).getString("number");
            } else if (val instanceof DynamicObjectCollection) {
                List<String> numbers = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) val) {
                    // Multi-select base data becomes comma-separated numbers; an item whose
                    // fbasedataid is not a DynamicObject is added through String.valueOf.
                    Object ref = item.get("fbasedataid");
                    numbers.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getString("number") : String.valueOf(ref));
                }
                val = String.join(",", numbers);
            } else if (val instanceof ILocaleString) {
                val = ((ILocaleString) val).getLocaleValue();
            } else if (val instanceof Date) {
                val = new SimpleDateFormat(prop instanceof DateTimeProp ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format((Date) val);
            } else if (val instanceof Boolean) {
                // Booleans become the localized yes or no text.
                val = (Boolean) val ? ResManager.loadKDString("是", "ExportByTplWriter_2", "hrmp-hies-export")
                        : ResManager.loadKDString("否", "ExportByTplWriter_3", "hrmp-hies-export");
            } else if (prop instanceof ComboProp && val != null) {
                val = ((ComboProp) prop).getItemByName(val.toString());
            } else if (val instanceof Number) {
                // Numbers keep their value but get a decimal style. The precision is the field's
                // scale, otherwise a BigDecimal's own scale floored at 0, otherwise 0. For
                // example, 12.345 gives 3 and 1E+3 (scale −3) gives 0.
                Map<String, Object> format = new HashMap<>(2);
                format.put("precision", prop instanceof DecimalProp ? ((DecimalProp) prop).getScale()
                        : (val instanceof BigDecimal ? Math.max(0, ((BigDecimal) val).scale()) : 0));
                style = styles.getContentDecimalStyle(wb, format);
            }
        }
        cell.put("val", val);
        cell.put("style", style);
        return cell;
    }

    /**
     * Plugins receive this sheet's lines. Whatever the event args return afterwards is written,
     * one sheet row per line, starting at the sheet's cursor in nextRows.
     */
    private void writeRows(SXSSFSheet sheet, List<Map<Integer, Map<String, Object>>> rows) {
        BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs(context);
        args.setTplDataRows(rows);
        args.setSheetStyle(styles);
        UserExportPluginEngine.fireUserPluginEvent(exportStart, "beforeWriteData", args);
        for (Map<Integer, Map<String, Object>> line : args.getTplDataRows()) {
            int rowIndex = nextRows.get(sheet);
            nextRows.put(sheet, rowIndex + 1);
            SXSSFRow row = row(sheet, rowIndex);
            for (Map<String, Object> cellMap : line.values()) {
                SXSSFCell cell = cell(row, (Integer) cellMap.get("col"), (CellStyle) cellMap.get("style"));
                Object val = cellMap.get("val");
                // Numbers are stored as doubles. A plain decimal string in a number-format style
                // is parsed, e.g. "007" under "0" becomes 7.0, while "1,000" stays text. A null
                // value leaves the cell empty but styled.
                if (val instanceof Number) {
                    cell.setCellValue(((Number) val).doubleValue());
                } else if (val != null && isNumberStyle(cell.getCellStyle()) && val.toString().matches("-?\\d+(\\.\\d+)?")) {
                    cell.setCellValue(new BigDecimal(val.toString()).doubleValue());
                } else if (val != null) {
                    cell.setCellValue(val.toString());
                }
            }
        }
    }

    /**
     * 数字格式的样式（格式串含 0 且不是日期），字符串值按数字写出
     */
    static boolean isNumberStyle(CellStyle style) {
        String format = style == null ? null : style.getDataFormatString();
        // For example, "0.00" and "#,##0" count as number styles, while "yyyy-MM-dd" and "General"
        // do not. A null style or format gives false.
        return format != null && format.contains("0") && !format.contains("y");
    }

    /**
     * MEMS：主实体取数时记下的关联值，按关联字段加载子实体（与 MESS 同样的过滤）并写到各自的页签
     */
    private void writeMemsChildren(MEMSQueryRecord record, QueryDispatcher dispatcher) {
        for (Map.Entry<String, String> entry : record.getFieldMap().entrySet()) {
            String child = entry.getKey();
            // The left field is the child entity's relation field, and the filter is applied to
            // it.
            String left = entry.getValue().split(",")[0];
            Set<Object> values = record.getChildRelateValus().get(child);
            // Children with no recorded values are not queried.
            if (values == null || values.isEmpty()) {
                continue;
            }
            AfterQueryDataEventArgs args = new AfterQueryDataEventArgs(context);
            // Loads child records whose left field matches any recorded value, then lets
            // afterQueryData plugins edit them; a null list becomes empty.
            args.setDataList(new DataLoadByTplTask(null, dispatcher).smartLoadChildEntityData(child, new QFilter(left, "in", new ArrayList<>(values))));
            UserExportPluginEngine.fireUserPluginEvent(exportStart, "afterQueryData", args);
            if (args.getDataList() == null) {
                args.setDataList(new ArrayList<>(0));
            }
            // Each record is tagged with the child id so writeBills routes it to that child's own
            // sheet.
            List<BaseExportBillData> bills = new ArrayList<>();
            for (DynamicObject data : args.getDataList()) {
                MEMSExportBillData bill = new MEMSExportBillData();
                bill.setData(data);
                bill.setEntityId(child);
                bills.add(bill);
            }
            writeBills(bills);
        }
    }

    /**
     * Returns the existing row if there is one, otherwise creates it, so several blocks can share
     * header rows.
     */
    private static SXSSFRow row(SXSSFSheet sheet, int index) {
        SXSSFRow row = sheet.getRow(index);
        return row == null ? sheet.createRow(index) : row;
    }

    private static SXSSFCell cell(SXSSFRow row, int col, CellStyle style) {
        // Always creates a new cell, which replaces any existing cell at that column.
        SXSSFCell cell = row.createCell(col);
        cell.setCellStyle(style);
        return cell;
    }
}
