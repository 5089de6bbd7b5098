/*
 * Tests the entry export toolbar of the demo bill "demo_entrytplbill" (key 1001). Every test opens
 * the bill through openBill, which passes optional user plug-in class names as the "exportPlugin"
 * custom parameter, and reads the result through lastFile, which opens the newest download. The
 * cases are: a plain export of the selected or all grid rows, an import template download with a
 * plug-in's code tables, an export into a template chosen in a selection form, and user plug-ins
 * that filter queried base data and rewrite written cells. Demo data load before all tests, and
 * the system parameter is dropped after them.
 */
package kd.hrmp.hies.entry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.hrmp.hies.entry.XlsxFiles;

/** The entry export started from the entry grid's toolbar of a business form. */
class HREntryExportPluginTest {

    /**
     * Toolbar key passed as the second argument of every itemClick on an export button.
     */
    private static final String TOOLBAR = "advcontoolbarap";

    @BeforeAll
    static void load() {
        XlsxFiles.loadDemo();
    }

    @AfterAll
    static void drop() {
        XlsxFiles.dropSysparam();
    }

    /**
     * A null exportPlugin leaves the bill without user export plug-ins.
     */
    private static FormView openBill(String exportPlugin) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("demo_entrytplbill");
        p.setPkId(1001L);
        p.setStatus(OperationStatus.EDIT);
        Map<String, Object> params = new HashMap<>();
        params.put("exportPlugin", exportPlugin);
        p.setCustomParams(params);
        FormView view = new FormView(p, null);
        assertTrue(view.open());
        return view;
    }

    private static XSSFWorkbook lastFile(FormView view) throws Exception {
        // With no download, this fails with the view's messages instead of an index error from the
        // get below.
        assertTrue(!view.downloads.isEmpty(), String.valueOf(view.messages));
        // Each export adds to downloads, so the last element is the file from the most recent
        // click.
        return XlsxFiles.open(view.downloads.get(view.downloads.size() - 1));
    }

    @Test
    void exportsSelectedRowsOrAll() throws Exception {
        FormView view = openBill(null);
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0, 2}, 0);
        view.itemClick(HREntryExportPlugin.ITEM_EXPORT, TOOLBAR);
        try (XSSFWorkbook wb = lastFile(view)) {
            Sheet sheet = wb.getSheet("明细");
            assertEquals("演示分录单 # demo_entrytplbill", XlsxFiles.text(sheet, 0, 0));
            assertEquals("*说明", XlsxFiles.text(sheet, 4, 0));
            assertEquals("第一行", XlsxFiles.text(sheet, 5, 0));
            assertEquals("第三行", XlsxFiles.text(sheet, 6, 0));
            assertEquals("丙", XlsxFiles.text(sheet, 6, 3));
            assertEquals("JOB02", XlsxFiles.text(sheet, 6, 7));
            // The decimal field is written as a numeric cell holding 0.75, not as text.
            assertEquals(0.75, sheet.getRow(6).getCell(1).getNumericCellValue());
            // Header rows 0 to 4 plus the two selected rows at 5 and 6 give seven physical rows.
            assertEquals(7, sheet.getPhysicalNumberOfRows());
        }
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[0], -1);
        view.itemClick(HREntryExportPlugin.ITEM_EXPORT, TOOLBAR);
        try (XSSFWorkbook wb = lastFile(view)) {
            assertEquals("第四行", XlsxFiles.text(wb.getSheet("明细"), 8, 0));
        }
    }

    @Test
    void importTemplateFromGridHasCodeTablesOfThePlugin() throws Exception {
        FormView view = openBill("kd.hrmp.hies.entry.formplugin.plugindemo.GenF7SheetPlugin");
        view.itemClick(HREntryExportPlugin.ITEM_DOWNTPL, TOOLBAR);
        try (XSSFWorkbook wb = lastFile(view)) {
            // The template download holds only the five header rows and no data rows.
            assertEquals(5, wb.getSheet("明细").getPhysicalNumberOfRows());
            assertEquals(6, wb.getSheet("明细").getDataValidations().size());
            // The sheet named with the DDM suffix must be hidden.
            assertTrue(wb.isSheetHidden(wb.getSheetIndex("明细DDM")));
            assertEquals("华东分部", XlsxFiles.text(wb.getSheet("创建组织码表"), 2, 1));
            assertEquals("JOB01", XlsxFiles.text(wb.getSheet("职位码表"), 1, 0));
        }
    }

    @Test
    void exportsIntoTheChosenTemplate() throws Exception {
        FormView view = openBill(null);
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {1, 3}, 1);
        view.itemClick(HREntryExportPlugin.ITEM_EXPORT_BYTPL, TOOLBAR);
        // The template selection form is the newest view of the session, so the last element is
        // taken.
        List<IFormView> views = SessionManager.getCurrent().getViews();
        IFormView select = views.get(views.size() - 1);
        assertEquals(HREntryExportPlugin.FORM_TPL_SELECT, select.getFormShowParameter().getFormId());
        // Picks the template with value "1" before confirming with btnok, which writes the export
        // into the original bill view's downloads.
        select.getModel().setValue("template", "1");
        ((FormView) select).click("btnok");
        try (XSSFWorkbook wb = lastFile(view)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("演示分录引入模板 # ENTRYTPL001", XlsxFiles.text(sheet, 0, 0));
            assertEquals("第二行", XlsxFiles.text(sheet, 5, 1));
            assertEquals("第四行", XlsxFiles.text(sheet, 6, 1));
            // Column 0 holds the entry row id; Long.valueOf throws on non-numeric text, so this
            // line is really the parse check.
            assertNotNull(Long.valueOf(XlsxFiles.text(sheet, 5, 0)));
        }
    }

    @Test
    void exportsAllRowsIntoTheChosenTemplateWhenNoneIsSelected() throws Exception {
        FormView view = openBill(null);
        // Nothing is selected, so all four rows fill sheet rows 5 to 8 of the chosen template.
        view.itemClick(HREntryExportPlugin.ITEM_EXPORT_BYTPL, TOOLBAR);
        List<IFormView> views = SessionManager.getCurrent().getViews();
        IFormView select = views.get(views.size() - 1);
        select.getModel().setValue("template", "1");
        ((FormView) select).click("btnok");
        try (XSSFWorkbook wb = lastFile(view)) {
            assertEquals("第一行", XlsxFiles.text(wb.getSheetAt(0), 5, 1));
            assertEquals("第四行", XlsxFiles.text(wb.getSheetAt(0), 8, 1));
        }
    }

    @Test
    void userPluginsChangeQueriedBaseDataAndWrittenRows() throws Exception {
        // Two plug-in class names joined by a comma; both act on the same export.
        FormView view = openBill("kd.hrmp.hies.entry.formplugin.plugindemo.DemoDynamicEntryExportPlugin,"
                + MarkRowsExportPlugin.class.getName());
        view.itemClick(HREntryExportPlugin.ITEM_EXPORT, TOOLBAR);
        try (XSSFWorkbook wb = lastFile(view)) {
            // MarkRowsExportPlugin's beforeWriteData put the "[x] " prefix in front of the text
            // field.
            assertEquals("[x] 第一行", XlsxFiles.text(wb.getSheet("明细"), 5, 0));
            Sheet ddm = wb.getSheet("明细DDM");
            // The filter that MarkRowsExportPlugin adds for demo_tplorg leaves ORG01 as the only
            // value in column 5 of the DDM sheet, so row 1 stays empty.
            assertEquals("ORG01", XlsxFiles.text(ddm, 0, 5));
            assertEquals("", XlsxFiles.text(ddm, 1, 5));
        }
    }
}
