/*
 * Streams each sheet of an .xlsx through SAX callbacks on this same object. parse first reads the
 * workbook part for tab names and hidden states, then feeds each sheet's XML to startElement,
 * characters and endElement. Those build one ParsedRow per row element and pass it to handleRow
 * once its cells are done, and endDocument runs after each sheet. Per-cell state is reset at each
 * row and cell, and validations and counts at each sheet, while sheet names, merges and comments
 * accumulate over the whole file. The write-back methods rely on that state, on
 * allSheetNames.get(0) being the data sheet, and on hasErrorRow for the column shift.
 */
package kd.hr.impt.core.parse;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 以 POI 的 XSSF 事件模型（SAX）逐行读取 .xlsx 的各页签，每行交给 handleRow；
 * 并提供把读到的行、合并单元格、数据有效性和批注写回 SXSSF 工作簿的方法。
 */
public abstract class SheetHandler extends DefaultHandler {

    /** 读到的一行：列号（0 起）-> 单元格文本，只含有值的单元格 */
    public static class ParsedRow {
        /**
         * 0-based: the row's r attribute minus one.
         */
        private final int rowNum;
        private final boolean hideRow;
        /**
         * A TreeMap, so iteration visits columns in ascending order; cells without a value are
         * never put here.
         */
        private final Map<Integer, String> data = new TreeMap<>();

        public ParsedRow(int rowNum, boolean hideRow) {
            this.rowNum = rowNum;
            this.hideRow = hideRow;
        }

        public int getRowNum() {
            return rowNum;
        }

        /**
         * Null for a column with no value.
         */
        public String get(int col) {
            return data.get(col);
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public boolean isHideRow() {
            return hideRow;
        }
    }

    /** 页签中的一条数据有效性 */
    public static class CellValidation {
        /**
         * Kept in a LinkedHashSet in document order; there is no equals or hashCode override, so
         * each parsed element is its own entry.
         */
        private final String sheetName;
        private final String type;
        private final String sqref;
        /**
         * Filled by endElement when the nested formula1 element closes; null if there was none.
         */
        private String formula1;

        public CellValidation(String sheetName, String type, String sqref) {
            this.sheetName = sheetName;
            this.type = type;
            this.sqref = sqref;
        }

        public String getSheetName() {
            return sheetName;
        }

        public String getType() {
            return type;
        }

        public String getSqref() {
            return sqref;
        }

        public String getFormula1() {
            return formula1;
        }
    }

    /**
     * The column limit of an .xlsx sheet; getIntegerSetMap uses it as the end of the last header
     * cell's span.
     */
    private static final int MAX_COLUMNS = 16384;

    /** 源文件已有引入结果列（第 0 列）时为 true，写回时各列不再右移一列 */
    protected boolean hasErrorRow;

    /**
     * Loaded once per file in parse and used by cellValue for string and date cells.
     */
    private SharedStrings sharedStrings;
    private StylesTable stylesTable;
    private String currentSheetName;
    /**
     * In tab order from the workbook part; initBook and handleValidations treat index 0 as the
     * data sheet.
     */
    private final List<String> allSheetNames = new ArrayList<>();
    private final Set<String> hiddenSheetNames = new HashSet<>();
    /**
     * Source coordinates, keyed by sheet name and collected across all sheets.
     */
    private final Map<String, List<CellRangeAddress>> mergeCells = new HashMap<>();
    private final Map<String, CommentsTable> sheetComments = new HashMap<>();
    /**
     * Replaced at the start of every sheet, so endDocument only hands over the current sheet's
     * validations.
     */
    private Set<CellValidation> cellValidations = new LinkedHashSet<>();
    /**
     * Volatile so a flag set from another thread is seen by the parse loop and the callbacks.
     */
    private volatile boolean interrupt;
    /**
     * Both are reset per sheet in parse.
     */
    private int colCount;
    private int rowCount;

    // SAX 状态
    private ParsedRow curRow;
    private int curCol;
    private String cellType;
    private String cellStyle;
    /**
     * One buffer shared by cell values and formula1 text; the start of each c or formula1 element
     * clears it.
     */
    private StringBuilder text = new StringBuilder();
    private boolean inValue;
    private CellValidation curValidation;
    private boolean inFormula1;

    /**
     * 处理读到的一行
     */
    public abstract void handleRow(ParsedRow row);

    /**
     * 读取文件的各页签，直到读完或被中断
     */
    public void parse(String filePath) throws Exception {
        // Opened read-only; the package is closed when parsing ends or fails.
        try (OPCPackage pkg = OPCPackage.open(filePath, PackageAccess.READ)) {
            XSSFReader reader = new XSSFReader(pkg);
            sharedStrings = reader.getSharedStringsTable();
            stylesTable = reader.getStylesTable();
            // Runs before any sheet, so allSheetNames is complete while handleRow runs.
            readWorkbook(reader);
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
            // The flag is checked once per sheet here; within a sheet the callbacks stop acting,
            // but the XML is still read to its end and endDocument still fires.
            while (sheets.hasNext() && !interrupt) {
                try (InputStream sheet = sheets.next()) {
                    currentSheetName = sheets.getSheetName();
                    // The comments table may be null for a sheet without comments; endDocument and
                    // the write-back method skip a null entry.
                    sheetComments.put(currentSheetName, (CommentsTable) sheets.getSheetComments());
                    cellValidations = new LinkedHashSet<>();
                    colCount = 0;
                    rowCount = 0;
                    // A fresh XMLReader per sheet with this object as handler, so endDocument
                    // fires once per sheet.
                    newReader(this).parse(new InputSource(sheet));
                }
            }
        }
    }

    /**
     * 文件中各页签的名称，按页签顺序
     */
    public static List<String> getSheetNames(String filePath) throws java.io.IOException {
        // A no-op subclass used only to reach readWorkbook; no sheet is parsed.
        SheetHandler handler = new SheetHandler() {
            @Override
            public void handleRow(ParsedRow row) {
            }
        };
        try (OPCPackage pkg = OPCPackage.open(filePath, PackageAccess.READ)) {
            handler.readWorkbook(new XSSFReader(pkg));
        } catch (java.io.IOException e) {
            throw e;
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
        return handler.getAllSheetNames();
    }

    /**
     * Collects each sheet element of the workbook part in tab order; any state other than visible,
     * such as hidden or veryHidden, marks the name hidden.
     */
    private void readWorkbook(XSSFReader reader) throws Exception {
        try (InputStream in = reader.getWorkbookData()) {
            newReader(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attrs) {
                    if ("sheet".equals(localName)) {
                        String name = attrs.getValue("name");
                        allSheetNames.add(name);
                        String state = attrs.getValue("state");
                        if (state != null && !"visible".equals(state)) {
                            hiddenSheetNames.add(name);
                        }
                    }
                }
            }).parse(new InputSource(in));
        }
    }

    private static XMLReader newReader(DefaultHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness fills localName, which the switches compare without a prefix.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        return reader;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        // After an interrupt, the remaining elements of the sheet are ignored.
        if (interrupt) {
            return;
        }
        switch (localName) {
            case "row":
                String r = attrs.getValue("r");
                // r="5" gives row 4; with no r the row follows the previous one, or is 0 if none
                // was read yet.
                int rowNum = r == null ? (curRow == null ? 0 : curRow.getRowNum() + 1) : Integer.parseInt(r) - 1;
                String hidden = attrs.getValue("hidden");
                curRow = new ParsedRow(rowNum, "1".equals(hidden) || "true".equals(hidden));
                // -1 so that a first cell without an r attribute lands at column 0.
                curCol = -1;
                break;
            case "c":
                String ref = attrs.getValue("r");
                // r="C5" gives column 2; with no r the cell follows the previous one.
                curCol = ref == null ? curCol + 1 : new CellReference(ref).getCol();
                cellType = attrs.getValue("t");
                cellStyle = attrs.getValue("s");
                text.setLength(0);
                break;
            // v holds a stored value and t holds inline-string text; several t runs are appended
            // because the buffer is only cleared at the cell start.
            case "v":
            case "t":
                inValue = true;
                break;
            case "mergeCell":
                // The ref, such as A1:C1, is stored unshifted.
                mergeCells.computeIfAbsent(currentSheetName, k -> new ArrayList<>())
                        .add(CellRangeAddress.valueOf(attrs.getValue("ref")));
                break;
            case "dataValidation":
                curValidation = new CellValidation(currentSheetName, attrs.getValue("type"), attrs.getValue("sqref"));
                break;
            case "formula1":
                inFormula1 = true;
                text.setLength(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one text node in several calls, hence the append.
        if (inValue || inFormula1) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (interrupt) {
            return;
        }
        switch (localName) {
            case "v":
            case "t":
                inValue = false;
                break;
            case "c":
                // A null value (an empty numeric, boolean or shared-string cell) is not stored, so
                // ParsedRow holds only filled columns.
                String value = cellValue(text.toString());
                if (value != null && curRow != null) {
                    curRow.getData().put(curCol, value);
                    // A value in column 3 makes colCount at least 4.
                    colCount = Math.max(colCount, curCol + 1);
                }
                text.setLength(0);
                break;
            case "row":
                // Counts up to the last row element even if it held no values; the last row at
                // r="10" gives 10.
                rowCount = Math.max(rowCount, curRow.getRowNum() + 1);
                // Called for every row element, including rows whose data map is empty.
                handleRow(curRow);
                break;
            case "formula1":
                inFormula1 = false;
                // A formula1 outside a dataValidation is read but dropped.
                if (curValidation != null) {
                    curValidation.formula1 = text.toString();
                }
                text.setLength(0);
                break;
            case "dataValidation":
                cellValidations.add(curValidation);
                curValidation = null;
                break;
            default:
                break;
        }
    }

    private String cellValue(String raw) {
        // For a shared string, the raw text is an index into the shared strings table.
        if ("s".equals(cellType)) {
            return raw.isEmpty() ? null : sharedStrings.getItemAt(Integer.parseInt(raw)).getString();
        }
        // Inline strings and formula string results are returned as-is, so even an empty one is
        // stored as "".
        if ("inlineStr".equals(cellType) || "str".equals(cellType)) {
            return raw;
        }
        if (raw.isEmpty()) {
            return null;
        }
        if ("b".equals(cellType)) {
            // Only "1" is true; any other stored value gives false.
            return "1".equals(raw) ? "true" : "false";
        }
        // Error cells keep their code text.
        if ("e".equals(cellType)) {
            return raw;
        }
        // 数值：日期格式转为 yyyy-MM-dd[ HH:mm:ss]，其余去掉多余的小数位
        double num = Double.parseDouble(raw);
        if (cellStyle != null && stylesTable != null) {
            XSSFCellStyle style = stylesTable.getStyleAt(Integer.parseInt(cellStyle));
            // A date only when the cell's style has a date format and the number is a valid Excel
            // date; a whole number gives the date alone, and a fraction adds the time.
            if (style != null && DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString())
                    && DateUtil.isValidExcelDate(num)) {
                String pattern = num == Math.floor(num) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                return new SimpleDateFormat(pattern).format(DateUtil.getJavaDate(num));
            }
        }
        // Raw "100.0" strips to 1E+2 and prints as "100", and "12.50" gives "12.5"; toPlainString
        // avoids exponent notation.
        return new BigDecimal(raw).stripTrailingZeros().toPlainString();
    }

    /**
     * 一个页签读完：交出数据有效性和批注
     */
    @Override
    public void endDocument() throws SAXException {
        // Runs at the end of each sheet's XML; the comments map holds only the current sheet, or
        // is empty when that sheet has none.
        handleDataValidation(cellValidations);
        Map<String, CommentsTable> comments = new HashMap<>();
        if (sheetComments.get(currentSheetName) != null) {
            comments.put(currentSheetName, sheetComments.get(currentSheetName));
        }
        handleSheetComments(comments);
    }

    /**
     * A hook with no default action; override it to receive each sheet's validations.
     */
    public void handleDataValidation(Set<CellValidation> cellValidations) {
    }

    /**
     * A hook with no default action; an overload with different parameters below writes comments
     * back.
     */
    public void handleSheetComments(Map<String, CommentsTable> comments) {
    }

    public String getCurrentSheetName() {
        return currentSheetName;
    }

    public List<String> getAllSheetNames() {
        return allSheetNames;
    }

    public Map<String, List<CellRangeAddress>> getMergeCells() {
        return mergeCells;
    }

    /**
     * Stops the sheet loop in parse and the element callbacks from then on.
     */
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /** 当前页签的列数（最后一个有值的列号 + 1） */
    public int getColCount() {
        return colCount;
    }

    /** 当前页签的行数（最后一行的行号 + 1） */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * 表头行的每个单元格占据的列：从该列到下一个有值单元格之前的列（最后一个到行尾）
     */
    public Map<Integer, Set<Integer>> getIntegerSetMap(Map<Integer, String> rowData) {
        // Values in columns 0, 2 and 5 give 0→{0,1}, 2→{2,3,4} and 5→{5…16383}; an empty row gives
        // an empty map.
        Map<Integer, Set<Integer>> result = new HashMap<>();
        // A sorted copy of the keys, so the spans follow column order whatever map type is passed.
        List<Integer> cols = new ArrayList<>(new TreeSet<>(rowData.keySet()));
        int last = MAX_COLUMNS;
        for (int i = 0; i < cols.size(); i++) {
            int end = i + 1 < cols.size() ? cols.get(i + 1) : last;
            Set<Integer> range = new HashSet<>();
            for (int col = cols.get(i); col < end; col++) {
                range.add(col);
            }
            result.put(cols.get(i), range);
        }
        return result;
    }

    // ---------------- 写回 SXSSF 工作簿 ----------------

    /**
     * 样式：-1 为错误信息（红字、自动换行），0 为文本列
     */
    public void initStylesMap(SXSSFWorkbook workbook, Map<Integer, CellStyle> stylesMap) {
        // Keys -1 and 0 are the only entries made; handleDataColStyle reads key 0.
        CellStyle errStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        errStyle.setFont(font);
        errStyle.setWrapText(true);
        stylesMap.put(-1, errStyle);
        CellStyle textStyle = workbook.createCellStyle();
        // "@" is Excel's text format, so values typed there stay text.
        textStyle.setDataFormat(workbook.createDataFormat().getFormat("@"));
        stylesMap.put(0, textStyle);
    }

    /**
     * 取得（或创建）当前页签对应的输出页签；数据页签（第一个）的行交给 handleSheet，其余页签整页照抄
     */
    public void initBook(SXSSFWorkbook workbook, Map<String, SXSSFSheet> sheetsMap, Map<Integer, CellStyle> stylesMap,
                         ParsedRow row, boolean isAllData) {
        // The output sheet is created on the first row seen for a sheet name, so sheets appear in
        // source order.
        SXSSFSheet sheet = sheetsMap.computeIfAbsent(currentSheetName, workbook::createSheet);
        // Rows of all sheets when isAllData, or of any sheet but the first, are copied unshifted
        // at the same row number; otherwise the first sheet's rows go through the overridable
        // handleSheet.
        if (isAllData || !currentSheetName.equals(allSheetNames.get(0))) {
            writeRow(row, sheet, row.getRowNum(), 0);
        } else {
            handleSheet(row, workbook, sheet, stylesMap, isAllData);
        }
    }

    public void handleSheet(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sheet,
                            Map<Integer, CellStyle> stylesMap, boolean isAllData) {
        // By default the row is copied at its own row number with the result-column shift.
        handleCorrectRow(parsedRow, workbook, sheet, stylesMap, parsedRow.getRowNum());
    }

    /**
     * 合并单元格写到输出页签；插入了结果列时右移一列
     *
     * @param onlyHeader 只写表头行（前 5 行）的合并
     */
    public void handleMergeCells(SXSSFSheet sheet, List<CellRangeAddress> merges, boolean hasErrorRow,
                                 boolean onlyHeader) {
        if (merges == null) {
            return;
        }
        // 0 when the source already has the result column, else 1; applied to every merge given.
        int shift = hasErrorRow ? 0 : 1;
        for (CellRangeAddress merge : merges) {
            // Skips merges that reach past row index 4: rows 0–4 are kept, while rows 3–5 are
            // dropped.
            if (onlyHeader && merge.getLastRow() > 4) {
                continue;
            }
            sheet.addMergedRegion(new CellRangeAddress(merge.getFirstRow(), merge.getLastRow(),
                    merge.getFirstColumn() + shift, merge.getLastColumn() + shift));
        }
    }

    /**
     * 数据列的默认样式为文本
     */
    public void handleDataColStyle(SXSSFWorkbook workbook, SXSSFSheet sheet, Map<Integer, CellStyle> stylesMap,
                                   boolean hasErrorRow) {
        // Only column 0 gets the text style, so initStylesMap must have filled key 0 first.
        sheet.setDefaultColumnStyle(0, stylesMap.get(0));
    }

    public SXSSFRow getRow(SXSSFSheet sheet, int rowNum) {
        // Reuses a row already present in the output, so a second write for the same row number
        // adds to it instead of replacing it.
        SXSSFRow row = sheet.getRow(rowNum);
        return row == null ? sheet.createRow(rowNum) : row;
    }

    /** 行的第 0 列（引入结果列） */
    public SXSSFCell getCell(SXSSFRow row) {
        // Created on demand.
        SXSSFCell cell = row.getCell(0);
        return cell == null ? row.createCell(0) : cell;
    }

    /**
     * 把读到的一行照抄到输出页签的 rowNum 行；没有结果列的源文件各列右移一列，已写的单元格不覆盖
     */
    public void handleCorrectRow(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sheet,
                                 Map<Integer, CellStyle> stylesMap, int rowNum) {
        writeRow(parsedRow, sheet, rowNum, hasErrorRow ? 0 : 1);
    }

    /**
     * Values are written as strings, so numbers and dates become text cells; the hidden flag is
     * only set, never cleared.
     */
    private void writeRow(ParsedRow parsedRow, SXSSFSheet sheet, int rowNum, int shift) {
        SXSSFRow row = getRow(sheet, rowNum);
        if (parsedRow.isHideRow()) {
            row.setHidden(true);
        }
        parsedRow.getData().forEach((col, value) -> {
            // A cell already present keeps its value, such as one written before the row was
            // copied.
            if (row.getCell(col + shift) == null) {
                row.createCell(col + shift).setCellValue(value);
            }
        });
    }

    /**
     * 下拉列表有效性写到同名输出页签；插入了结果列时右移一列
     */
    public void handleValidations(Set<CellValidation> cellValidations, Map<String, SXSSFSheet> sheetsMap) {
        for (CellValidation validation : cellValidations) {
            SXSSFSheet sheet = sheetsMap.get(validation.getSheetName());
            // Only list validations with both a formula and a target range are copied, and only
            // onto sheets already in sheetsMap.
            if (sheet == null || !"list".equals(validation.getType()) || validation.getFormula1() == null
                    || validation.getSqref() == null) {
                continue;
            }
            // Only the first sheet is shifted, matching initBook, which shifts only that sheet's
            // rows.
            int shift = hasErrorRow || !validation.getSheetName().equals(allSheetNames.get(0)) ? 0 : 1;
            CellRangeAddressList regions = new CellRangeAddressList();
            // sqref lists ranges separated by spaces; "B2:B10 D2" with shift 1 becomes C2:C10 and
            // E2.
            for (String ref : validation.getSqref().split(" ")) {
                CellRangeAddress range = CellRangeAddress.valueOf(ref);
                regions.addCellRangeAddress(range.getFirstRow(), range.getFirstColumn() + shift,
                        range.getLastRow(), range.getLastColumn() + shift);
            }
            DataValidationHelper helper = sheet.getDataValidationHelper();
            String formula = validation.getFormula1();
            // A formula in double quotes is an inline list whose quotes are cut and items split on
            // commas, so "Yes,No" gives Yes and No; any other formula, such as a cell range,
            // becomes a formula list.
            DataValidationConstraint constraint = formula.startsWith("\"")
                    ? helper.createExplicitListConstraint(formula.substring(1, formula.length() - 1).split(","))
                    : helper.createFormulaListConstraint(formula);
            DataValidation dataValidation = helper.createValidation(constraint, regions);
            // Excel then rejects a typed value that is not in the list.
            dataValidation.setShowErrorBox(true);
            sheet.addValidationData(dataValidation);
        }
    }

    /**
     * 源文件批注中位于 rowIndex 行的，重新建在输出的该行上；插入了结果列时右移一列
     */
    public void handleSheetComments(SXSSFWorkbook workbook, Map<String, SXSSFRow> rows, int rowIndex) {
        rows.forEach((sheetName, row) -> {
            CommentsTable comments = sheetComments.get(sheetName);
            // Once the output sheet has a drawing, later calls for it return here, so per sheet
            // only the comments on the rowIndex of the first call that gets past this check are
            // copied.
            if (comments == null || row.getSheet().getDrawingPatriarch() != null) {
                return;
            }
            SXSSFSheet sheet = row.getSheet();
            int shift = hasErrorRow ? 0 : 1;
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            Iterator<CellAddress> addresses = comments.getCellAddresses();
            while (addresses.hasNext()) {
                CellAddress address = addresses.next();
                XSSFComment source = comments.findCellComment(address);
                // Only comments on rowIndex that carry text are copied.
                if (address.getRow() != rowIndex || source == null || source.getString() == null) {
                    continue;
                }
                int col = address.getColumn() + shift;
                ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
                // The box spans three rows and two columns from the cell; rowIndex 0 and source
                // column 1 with shift 1 give rows 0–3 and columns 2–4.
                anchor.setRow1(rowIndex);
                anchor.setRow2(rowIndex + 3);
                anchor.setCol1(col);
                anchor.setCol2(col + 2);
                org.apache.poi.ss.usermodel.Comment comment = drawing.createCellComment(anchor);
                // Only the plain text is copied; rich-text formatting is not.
                comment.setString(new XSSFRichTextString(source.getString().getString()));
                SXSSFCell cell = row.getCell(col) == null ? row.createCell(col) : row.getCell(col);
                cell.setCellComment(comment);
            }
        });
    }

    /**
     * 源文件中隐藏的页签在输出中也隐藏
     */
    public void ignoreSheet(SXSSFWorkbook workbook) {
        // Call after all output sheets exist; a hidden source sheet that has no output sheet
        // (index -1) is skipped.
        for (String name : hiddenSheetNames) {
            int index = workbook.getSheetIndex(name);
            if (index >= 0) {
                workbook.setSheetHidden(index, true);
            }
        }
    }
}
