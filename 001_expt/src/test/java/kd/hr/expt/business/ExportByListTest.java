/*
 * Runs exports end to end against demo data loaded from a JSON file. Each test opens a list view,
 * builds submission parameters, calls the export service, and reads back the first sheet of the
 * uploaded workbook through the task record's downloadfileurl. The tests cover list columns with
 * selected rows, sequence numbers, a template with a query entity, a confirm plug-in's filter
 * carried through extParam, a data-changing list plug-in, and the error path for a page that is
 * not open.
 */
package kd.hr.expt.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.FilterContainer;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.expt.mservice.api.IExportService;
import kd.hr.expt.servicehelper.ServiceFactory;
import kd.hr.hies.common.dto.Result;

/** Export by list, through a query entity and the list-page plug-ins, through IExportService. */
class ExportByListTest {

    private static final String DEMO = "kd.hr.expt.formplugin.plugindemo.";

    private static final DataFormatter FORMAT = new DataFormatter();

    @BeforeAll
    static void runTasksInCallingThread() {
        // Makes the dispatcher run each task on the calling thread, so submitNewTask returns only
        // after the file has been written.
        System.setProperty("hr.hies.disableTaskQueue", "true");
    }

    private static ListView openList(String entity) {
        // Loads the demo data file on every call, before the list view opens.
        DataStore.loadFile("../examples/data/expt-demo.json");
        ListShowParameter p = new ListShowParameter();
        p.setFormId(entity);
        ListView list = new ListView(p, null);
        list.open();
        return list;
    }

    private static Map<String, Object> params(long taskId, ListView list, String modle, String exportType) {
        Map<String, Object> params = new HashMap<>();
        params.put("taskPkId", taskId);
        params.put("ServiceAppId", "hrcs");
        params.put("formId", list.getEntityId());
        params.put("exportModle", modle);
        params.put("exportType", exportType);
        params.put("isCurrentList", true);
        params.put("pageId", list.getPageId());
        // Passes the current request context along with the task parameters.
        params.put("requestContext", RequestContext.get());
        params.put("userStartTime", System.currentTimeMillis());
        return params;
    }

    private static Result export(Map<String, Object> params) {
        return ServiceFactory.getService(IExportService.class).submitNewTask(params);
    }

    private static Sheet sheet(long taskId) throws Exception {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "hies_taskinfo");
        try (XSSFWorkbook wb = new XSSFWorkbook(FileServiceFactory.getAttachmentFileService().getInputStream(task.getString("downloadfileurl")))) {
            return wb.getSheetAt(0);
        }
    }

    private static String row(Sheet sheet, int row) {
        StringBuilder text = new StringBuilder();
        // Joins the cell texts of one row with "|", formatted as Excel would display them; POI's
        // row iterator skips cells that were never created.
        sheet.getRow(row).forEach(c -> text.append(text.length() == 0 ? "" : "|").append(FORMAT.formatCellValue(c)));
        return text.toString();
    }

    @Test
    void listColumnsAndSelectedRowsAreWritten() throws Exception {
        ListView list = openList("expt_course");
        ((BillList) list.getControl("billlistap")).getSelectedRows().add(new ListSelectedRow(3000000104L));
        assertTrue(export(params(3000000010L, list, "ByList", "Select")).isSuccess());
        Sheet sheet = sheet(3000000010L);
        assertEquals("课程编码|课程名称|课时|开课日期|级别|讲师|使用状态", row(sheet, 0));
        assertEquals("C004|测试|6.5|2026-04-20|初级|李老师|可用", row(sheet, 1));
        // getLastRowNum is zero-based, so 1 means the header plus one data row.
        assertEquals(1, sheet.getLastRowNum());
    }

    @Test
    void listWithSequenceNumbersItsRows() throws Exception {
        ListView list = openList("lc_importtest1");
        export(params(3000000011L, list, "ByList", "Filter"));
        Sheet sheet = sheet(3000000011L);
        assertEquals("序号|编码|名称|使用状态|单价|数量", row(sheet, 0));
        // Row 3 is the third data row, so its sequence number is 3.
        assertEquals("3|B03|垫片|可用|0.10|500", row(sheet, 3));
    }

    @Test
    void queryEntityRowsAreGroupedPerBill() throws Exception {
        ListView list = openList("expt_course");
        Map<String, Object> params = params(3000000004L, list, "Tpl", "Filter");
        // Template mode with a query entity: the expected rows show a bill's first entry sharing a
        // row with the bill fields, later entries written without them, and a bill with no entries
        // on a row of its own.
        params.put("tplpkid", "305");
        params.put("queryEntityId", "expt_course_q");
        export(params);
        Sheet sheet = sheet(3000000004L);
        assertEquals("C001|Java 入门|L0101|环境搭建|45", row(sheet, 5));
        assertEquals("L0102|语法|90", row(sheet, 6));
        assertEquals("C003|架构设计", row(sheet, 8));
    }

    @Test
    void confirmPluginHandsItsFilterValueToTheTask() throws Exception {
        ListView list = openList("lc_importtest1");
        FilterKeyValueCollection filterRow = new FilterKeyValueCollection();
        // The filter row holds field enable with value 0 and is put into the filter container's
        // cached values before the confirm plug-in runs.
        filterRow.getFilterKeyValues().add(new FilterKeyValue("FieldName", java.util.Collections.singletonList("enable")));
        filterRow.getFilterKeyValues().add(new FilterKeyValue("Value", java.util.Collections.singletonList("0")));
        ((FilterContainer) list.getControl("filtercontainerap")).getCachedFilterValues().getOtherFilterValues().getFilterValueCollection().add(filterRow);
        Map<String, Object> confirm = new HashMap<>();
        confirm.put("pageId", list.getPageId());
        confirm.put("listPlugins", DEMO + "ExportOtherEntityDataPlugin");
        // The confirm step returns prompt text, the form id and an extParam string; the test
        // passes that string to the export unchanged.
        Map<?, ?> data = (Map<?, ?>) ServiceFactory.getService(IExportService.class).runConfirmPlugin(confirm).getData();
        assertEquals("当前操作将引出1张，确认要继续吗？", data.get("content"));
        assertEquals("lc_importtest1", data.get("formId"));

        Map<String, Object> params = params(3000000012L, list, "ByList", "Filter");
        params.put("extParam", data.get("extParam"));
        params.put("listPlugins", DEMO + "ExportOtherEntityDataPlugin");
        export(params);
        Sheet sheet = sheet(3000000012L);
        // Only bill B02 is written, so the sheet ends at row 1.
        assertEquals("1|B02|螺母|禁用|0.30|200", row(sheet, 1));
        assertEquals(1, sheet.getLastRowNum());
    }

    @Test
    void listPluginChangesDataAndCells() throws Exception {
        ListView list = openList("lc_importtest1");
        Map<String, Object> params = params(3000000012L, list, "ByList", "Filter");
        params.put("listPlugins", DEMO + "DemoExportByListPlugin");
        export(params);
        // The demo plug-in's changes are checked on the cells: the text of column 1, and the
        // numeric value and number format of column 5.
        Sheet sheet = sheet(3000000012L);
        assertEquals("B01_777_999", FORMAT.formatCellValue(sheet.getRow(1).getCell(1)));
        assertEquals(-111222333.1415d, sheet.getRow(1).getCell(5).getNumericCellValue());
        assertEquals("#,##0.000", sheet.getRow(1).getCell(5).getCellStyle().getDataFormatString());
    }

    @Test
    void pageThatIsNotOpenEndsOnTheErrorPath() {
        ListView list = openList("expt_course");
        Map<String, Object> params = params(3000000010L, list, "ByList", "Filter");
        // A page id with no open view; the submission still returns a Result instead of throwing,
        // and both its code and the stored task status are checked.
        params.put("pageId", "nosuchpage");
        Result result = export(params);
        assertEquals("999", result.getCode());
        assertEquals("3", BusinessDataServiceHelper.loadSingle(3000000010L, "hies_taskinfo").getString("status"));
    }
}
