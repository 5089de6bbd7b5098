/*
 * Runs the entry import of the demo bill "demo_entryimpbill" (key 3001) the way the host does.
 * xlsx builds a workbook in memory from header and data string rows. importFile clears the "hies"
 * app cache, opens the import form modally from the bill with JSON custom parameters, hands the
 * uploaded file's URL to the panel's upload listeners and clicks btnok. cache reads back the
 * stored result and file URLs by key suffix. The tests check back-filled and updated rows, the
 * failed-rows file, user plug-ins and validate handlers, type errors, a leading result column,
 * partial updates, the null marker and formula defaults.
 */
package kd.hrmp.hies.entry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.cache.HRAppCache;

/**
 * The entry import as the host runs it: the bill is open, the import form is opened from its entry
 * grid, a file is uploaded and the import is started.
 */
class HREntryImportStartPluginTest {

    /**
     * Package prefix joined to the simple class names of the demo plug-ins in the import
     * parameters.
     */
    private static final String DEMO = "kd.hrmp.hies.entry.formplugin.plugindemo.";
    /**
     * Five header rows: a title row with a mode cell, the entry row, a note row, the field key row
     * with base data sub-columns such as dept.number, and the caption row; data starts at sheet
     * row 5.
     */
    private static final String[][] HEADER = {
        {"演示引入单 # demo_entryimpbill", "新增并更新"}, {"明细#entryentity"}, {"带星号（*）的字段为必录字段"},
        {"textfield", "remark", "qty", "bizdate", "worktime", "level", "dept.number", "skills.number"},
        {"编号", "说明", "数量", "业务日期", "上班时间", "等级", "部门.编码", "技能.编码"}};
    /**
     * R001 matches an existing row, and R010 is new; the tests expect R011's department D99 and
     * R012's level to show up in the failed-rows file.
     */
    private static final String[][] FOUR_ROWS = {
        {"R001", "已更新", "9", "2026-05-01", "08:30", "乙", "D02", "S02"},
        {"R010", "新增的行", "3.5", "2026-05-02", "09:00:15", "甲", "D01", "S01,S03"},
        {"R011", "部门不存在", "1", "2026-05-03", "", "丙", "D99", ""},
        {"R012", "等级不存在", "2", "2026-05-04", "", "丁", "D01", ""}};

    @BeforeAll
    static void load() {
        DataStore.loadFile("../examples/data/entry-import-demo.json");
    }

    @Test
    void importBackFillsNewAndUpdatedRowsAndCachesTheResult() throws Exception {
        FormView bill = openBill();
        // uniqueFields textfield makes R001 match the bill's existing row by its number, so it is
        // updated instead of added.
        FormView start = importFile(bill, "{\"entryKey\":\"entryentity\",\"uniqueFields\":\"textfield\"}", xlsx(HEADER, FOUR_ROWS));

        List<DynamicObject> rows = bill.getModel().getEntryEntity("entryentity");
        // The result is R001 updated in place, R002 untouched, then R010 and R012 appended; R011
        // is not back-filled.
        assertEquals("R001,R002,R010,R012", rows.stream().map(r -> r.getString("textfield")).collect(Collectors.joining(",")));
        assertEquals("已更新", rows.get(0).getString("remark"));
        assertEquals(0, new BigDecimal("9").compareTo((BigDecimal) rows.get(0).get("qty")));
        // The level caption in the file is stored as its combo value "B".
        assertEquals("B", rows.get(0).getString("level"));
        // The time text "09:00:15" becomes seconds since midnight: 9 * 3600 + 15 = 32415.
        assertEquals(9 * 3600 + 15, ((Number) rows.get(2).get("worktime")).intValue());
        // The comma-separated numbers fill the multi base data field in the same order.
        assertEquals("S01,S03", rows.get(2).getDynamicObjectCollection("skills").stream()
                .map(s -> s.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.joining(",")));
        // The "_result" cache entry holds the summary as JSON; 4 rows counted, 3 successful.
        Map<?, ?> result = JSON.parseObject(cache("_result"));
        assertEquals(4, result.get("totalBillCount"));
        assertEquals(3, result.get("successedBillCount"));
        assertTrue(start.messages.get(0).contains("共4行，成功3行"));
    }

    @Test
    void failedRowsFileListsTheBadRowsWithTheirMessages() throws Exception {
        importFile(openBill(), "{\"entryKey\":\"entryentity\",\"uniqueFields\":\"textfield\"}", xlsx(HEADER, FOUR_ROWS));

        // The "_urls" entry is JSON whose errorFileData is the failed-rows file's URL in the
        // attachment file service.
        String url = JSON.parseObject(cache("_urls")).getString("errorFileData");
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url); Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            DataFormatter f = new DataFormatter();
            // Row 4, column 0 holds the added result caption; each failed row follows with its
            // message in column 0 and its own cells moved one column right.
            assertEquals("引入结果", f.formatCellValue(sheet.getRow(4).getCell(0)));
            assertTrue(f.formatCellValue(sheet.getRow(5).getCell(0)).contains("D99"));
            assertEquals("R011", f.formatCellValue(sheet.getRow(5).getCell(1)));
            assertTrue(f.formatCellValue(sheet.getRow(6).getCell(0)).contains("丁"));
            assertEquals("R012", f.formatCellValue(sheet.getRow(6).getCell(1)));
            // getLastRowNum is zero-based, so 6 means nothing follows the two failed rows.
            assertEquals(6, sheet.getLastRowNum());
        }
    }

    @Test
    void userPluginsAndValidateHandlersChangeTheImport() throws Exception {
        FormView bill = openBill();
        // plugins and validateHandlers are each one comma-separated list of class names inside the
        // JSON string.
        importFile(bill, "{\"entryKey\":\"entryentity\",\"uniqueFields\":\"textfield\",\"plugins\":\"" + DEMO + "DemoDynamicEntryImportPlugin,"
                + DEMO + "UniqueFieldsPlugin," + DEMO + "BeforeBackFillDataEventPlugin," + DEMO + "AfterTemplateValidatePlugin\","
                + "\"validateHandlers\":\"" + DEMO + "DoubleMustInputEntryValidateHandler\"}", xlsx(HEADER, FOUR_ROWS));

        List<DynamicObject> rows = bill.getModel().getEntryEntity("entryentity");
        // the update key hsasemployee matches no row, so R001 is added; the back-fill rows carry the plug-in's text
        assertEquals("R001,R002,after edit,after edit,after edit",
                rows.stream().map(r -> r.getString("textfield")).collect(Collectors.joining(",")));
        // The bill's first row keeps its original remark because it was not matched and updated.
        assertEquals("原有第一行", rows.get(0).getString("remark"));
        // One of the plug-ins writes "111" under key "xxxx" into the bill's page cache.
        assertEquals("111", bill.getPageCache().get("xxxx"));
    }

    @Test
    void cellsOfTheWrongTypeAreRowErrors() throws Exception {
        FormView bill = openBill();
        // Without uniqueFields each valid row is appended; R020's quantity is not a number and
        // R021's date has month 13, so only R022 is added.
        importFile(bill, "{\"entryKey\":\"entryentity\"}", xlsx(HEADER, new String[][] {
            {"R020", "数量不是数字", "abc", "2026-05-01"}, {"R021", "日期不对", "1", "2026-13-45"}, {"R022", "正确", "1", "2026-05-01"}}));

        assertEquals("R001,R002,R022", bill.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("textfield")).collect(Collectors.joining(",")));
        assertEquals(1, (int) JSON.parseObject(cache("_result")).getInteger("successedBillCount"));
    }

    @Test
    void aFileWithAResultColumnIsReadOneColumnOver() throws Exception {
        // Shifts the header one column right: row 0 gets an empty first cell (no cell is written),
        // row 4 gets the result caption, and the other rows get null.
        String[][] header = new String[HEADER.length][];
        for (int i = 0; i < HEADER.length; i++) {
            header[i] = prepend(i == 0 ? "" : i == 4 ? "引入结果" : null, HEADER[i]);
        }
        FormView bill = openBill();
        // A row as a failed-rows file would hold it, with an old message in front; the import must
        // read the fields from column 1 on.
        importFile(bill, "{\"entryKey\":\"entryentity\"}", xlsx(header, new String[][] {prepend("上次的错误", FOUR_ROWS[1])}));

        DynamicObject added = bill.getModel().getEntryEntity("entryentity").get(2);
        assertEquals("R010", added.getString("textfield"));
        // R010's level caption maps to "A", which proves the columns were read one over.
        assertEquals("A", added.getString("level"));
        // The row succeeds, so the result must not ask for a report.
        assertFalse(cache("_result").contains("\"needReport\":true"));
    }

    @Test
    void anUpdateWithoutATimeColumnKeepsTheRowsTime() throws Exception {
        FormView bill = openBill();
        // 30600 seconds is 08:30, set on the first row before the import.
        bill.getModel().setValue("worktime", 30600, 0);
        importFile(bill, "{\"entryKey\":\"entryentity\",\"uniqueFields\":\"textfield\"}", xlsx(new String[][] {
            HEADER[0], HEADER[1], HEADER[2], {"textfield", "remark"}, {"编号", "说明"}}, new String[][] {{"R001", "只改说明"}}));

        DynamicObject updated = bill.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("只改说明", updated.getString("remark"));
        // The file has no worktime column, so updating R001 leaves the stored 30600 in place.
        assertEquals("30600", updated.getString("worktime"));
    }

    @Test
    void theNullMarkerInTheFirstSubColumnClearsABaseDataField() throws Exception {
        // setnullparam "#" makes that cell text clear a field; the finally block puts the
        // parameter back without it for the later tests.
        DataStore.put("hies_diaesysparam", JSON.parseObject("{\"id\":1,\"importdisable\":false,\"maxshownum\":100,\"setnullparam\":\"#\"}"));
        FormView bill = openBill();
        try {
            importFile(bill, "{\"entryKey\":\"entryentity\",\"uniqueFields\":\"textfield\"}", xlsx(new String[][] {
                HEADER[0], HEADER[1], HEADER[2], {"textfield", "dept.number", "dept.name"}, {"编号", "部门.编码", "部门.名称"}},
                new String[][] {{"R001", "#", "研发部"}}));
        } finally {
            DataStore.put("hies_diaesysparam", JSON.parseObject("{\"id\":1,\"importdisable\":false,\"maxshownum\":100}"));
        }

        // "#" in the first sub-column dept.number clears dept even though dept.name carries a
        // value.
        assertEquals(null, bill.getModel().getEntryEntity("entryentity").get(0).get("dept"));
        assertEquals(1, (int) JSON.parseObject(cache("_result")).getInteger("successedBillCount"));
    }

    @Test
    void aFormulaDefaultOfAConfigTemplateReadsTheRowsFields() throws Exception {
        // The template's remark row is not imported, and its default is a formula that joins "No.
        // " with the row's textfield.
        DataStore.loadFile("../examples/data/entry-import-tpl.json");
        DataStore.put("hies_entry_tpl", JSON.parseObject("{\"id\":5002,\"number\":\"IMPTPL02\",\"name\":\"公式默认值\",\"entity\":901,"
                + "\"entrytype\":\"entryentity\",\"tmpltype\":\"IMPT\",\"importtype\":\"updateandnew\",\"mainentityuniqueval\":\"textfield\","
                + "\"tpltreeentryentity\":[{\"pid\":0,\"fieldnumber\":\"entryentity\",\"childentity\":\"demo_entryimpbill\",\"isimport\":true},"
                + "{\"pid\":1,\"isfield\":true,\"fieldnumber\":\"textfield\",\"childentity\":\"demo_entryimpbill\",\"isimport\":true},"
                + "{\"pid\":1,\"isfield\":true,\"fieldnumber\":\"remark\",\"childentity\":\"demo_entryimpbill\",\"isimport\":false,"
                + "\"defvalprop\":\"$dynamicFlag_CONCAT(\\\"No. \\\", textfield)\"}]}"));
        FormView bill = openBill();
        // tplId 5002 takes the entity, entry, import type and update key from the stored template
        // instead of from the parameters.
        importFile(bill, "{\"tplId\":5002}", xlsx(new String[][] {{"公式默认值 # IMPTPL02", "新增并更新"}, {"明细 # entryentity"},
            {"模板填写说明行，请勿删除。"}, {"textfield"}, {"编号"}}, new String[][] {{"R002"}}));

        // R002 matches the bill's second row through the key textfield, so its remark becomes "No.
        // R002".
        assertEquals("No. R002", bill.getModel().getEntryEntity("entryentity").get(1).getString("remark"));
    }

    private static String[] prepend(String first, String[] row) {
        // The copy is one cell longer; the given first value goes to index 0, and the row follows
        // from index 1.
        String[] out = new String[row.length + 1];
        out[0] = first;
        System.arraycopy(row, 0, out, 1, row.length);
        return out;
    }

    private static FormView openBill() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("demo_entryimpbill");
        p.setPkId(3001L);
        p.setStatus(OperationStatus.EDIT);
        FormView bill = new FormView(p, null);
        bill.open();
        return bill;
    }

    /** Opens the import form from the bill, uploads the file and clicks the start button. */
    private static FormView importFile(FormView bill, String params, byte[] file) {
        // Empties every "hies" cache entry so that cache() finds only this import's results.
        HRAppCache.entries("hies").keySet().forEach(k -> HRAppCache.get("hies").remove(k));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hies_entryimportstart");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParams(JSON.parseObject(params));
        bill.showForm(p);
        List<IFormView> views = SessionManager.getCurrent().getViews();
        // The last view whose parent is the bill is the import form that was just shown.
        FormView start = (FormView) views.stream().filter(v -> v.getParentView() == bill).reduce((a, b) -> b).get();
        AttachmentPanel panel = start.getControl("attachmentpanel");
        // The bytes are stored in the temp file cache with a lifetime argument of 60, and the
        // returned URL stands in for the uploaded file.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl("rows.xlsx", new ByteArrayInputStream(file), 60);
        for (UploadListener l : panel.getUploadListeners()) {
            // Each upload listener gets the URL as the event's data, as if the user had uploaded
            // the file in the panel.
            l.upload(new UploadEvent(panel, new Object[] {url}));
        }
        start.click("btnok");
        return start;
    }

    /**
     * Returns the first entry whose key ends with the suffix, or an empty string when none
     * matches.
     */
    private static String cache(String suffix) {
        return HRAppCache.entries("hies").entrySet().stream().filter(e -> e.getKey().endsWith(suffix))
                .map(Map.Entry::getValue).findFirst().orElse("");
    }

    private static byte[] xlsx(String[][] header, String[][] data) throws Exception {
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("明细");
            // Header rows come first and data rows follow without a gap, so data starts at row
            // header.length.
            for (int r = 0; r < header.length + data.length; r++) {
                String[] cells = r < header.length ? header[r] : data[r - header.length];
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells.length; c++) {
                    // Null or empty strings create no cell, so those cells stay blank instead of
                    // holding empty text.
                    if (cells[c] != null && !cells[c].isEmpty()) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }
}
