package kd.hr.expt.core.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.expt.mservice.api.IExportService;
import kd.hr.expt.servicehelper.ServiceFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.dto.Result;

/**
 * Export by template through IExportService as the host's dispatcher calls it; the task
 * runs in the calling thread (hr.hies.disableTaskQueue) and the written .xlsx is read back.
 */
class ExportByTemplateTest {

    private static final DataFormatter FORMAT = new DataFormatter();

    private ListView list;

    @BeforeAll
    static void runTasksInCallingThread() {
        System.setProperty("hr.hies.disableTaskQueue", "true");
    }

    @BeforeEach
    void openList() {
        DataStore.loadFile("../examples/data/expt-demo.json");
        ListShowParameter p = new ListShowParameter();
        p.setFormId("expt_course");
        list = new ListView(p, null);
        list.open();
    }

    private Map<String, Object> params(long taskId, String tpl, String exportType) {
        Map<String, Object> params = new HashMap<>();
        params.put("taskPkId", taskId);
        params.put("tplpkid", tpl);
        params.put("ServiceAppId", "hrcs");
        params.put("formId", "expt_course");
        params.put("exportFileName", "课程");
        params.put("exportModle", "Tpl");
        params.put("exportType", exportType);
        params.put("isCurrentList", true);
        params.put("pageId", list.getPageId());
        params.put("requestContext", RequestContext.get());
        params.put("userStartTime", System.currentTimeMillis());
        return params;
    }

    private static DynamicObject task(long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, "hies_taskinfo");
    }

    private static XSSFWorkbook file(long taskId) throws Exception {
        return new XSSFWorkbook(FileServiceFactory.getAttachmentFileService().getInputStream(task(taskId).getString("downloadfileurl")));
    }

    private static String cell(Sheet sheet, int row, int col) {
        return sheet.getRow(row) == null ? "" : FORMAT.formatCellValue(sheet.getRow(row).getCell(col));
    }

    @Test
    void selectedBillsAreWrittenUnderTheTemplateHeader() throws Exception {
        ((BillList) list.getControl("billlistap")).getSelectedRows().add(new ListSelectedRow(3000000103L));
        ((BillList) list.getControl("billlistap")).getSelectedRows().add(new ListSelectedRow(3000000101L));
        Result result = ServiceFactory.getService(IExportService.class).submitNewTask(params(3000000001L, "301", "Select"));
        assertTrue(result.isSuccess());
        try (XSSFWorkbook wb = file(3000000001L)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("课程引出 # EXPT_SE", cell(sheet, 0, 0));
            assertEquals("teacher", cell(sheet, 3, 5));
            assertEquals("开课日期", cell(sheet, 4, 3));
            // in list order, whatever the order of selection
            assertEquals("C001|Java 入门|12.5|2026-03-01|初级|T01", String.join("|", cell(sheet, 5, 0), cell(sheet, 5, 1),
                    cell(sheet, 5, 2), cell(sheet, 5, 3), cell(sheet, 5, 4), cell(sheet, 5, 5)));
            assertEquals("C003", cell(sheet, 6, 0));
            assertEquals(6, sheet.getLastRowNum());
        }
        DynamicObject task = task(3000000001L);
        assertEquals("2", task.getString("status"));
        assertEquals("1", task.getString("result"));
        assertEquals(2, task.getInt("sucamount"));
        assertEquals("finished", HRAppCache.get("hies").get("export_3000000001_status", String.class));
    }

    @Test
    void selectedBillBeyondTheExportLimitIsWrittenAfterTheOthers() throws Exception {
        ((BillList) list.getControl("billlistap")).getSelectedRows().add(new ListSelectedRow(3000000103L));
        ((BillList) list.getControl("billlistap")).getSelectedRows().add(new ListSelectedRow(3000000101L));
        SystemParamServiceHelper.setCustomParameter("EXPORT_MAX_EXPORT_DATA_SIZE", "2");
        try {
            assertTrue(ServiceFactory.getService(IExportService.class).submitNewTask(params(3000000001L, "301", "Select")).isSuccess());
        } finally {
            SystemParamServiceHelper.setCustomParameter("EXPORT_MAX_EXPORT_DATA_SIZE", "");
        }
        try (XSSFWorkbook wb = file(3000000001L)) {
            assertEquals("C001 C003", cell(wb.getSheetAt(0), 5, 0) + " " + cell(wb.getSheetAt(0), 6, 0));
        }
    }

    @Test
    void relatedEntityRowsFollowTheirBillOnOneSheetOrOnTheirOwnSheet() throws Exception {
        ServiceFactory.getService(IExportService.class).submitNewTask(params(3000000004L, "302", "Filter"));
        try (XSSFWorkbook wb = file(3000000004L)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("课节 # expt_lesson", cell(sheet, 1, 2));
            assertEquals("C001 L0101 / L0102 / C002 L0201 / C003 ", cell(sheet, 5, 0) + " " + cell(sheet, 5, 2) + " / "
                    + cell(sheet, 6, 0) + cell(sheet, 6, 2) + " / " + cell(sheet, 7, 0) + " " + cell(sheet, 7, 2) + " / "
                    + cell(sheet, 8, 0) + " " + cell(sheet, 8, 2));
        }
        ServiceFactory.getService(IExportService.class).submitNewTask(params(3000000005L, "303", "Filter"));
        try (XSSFWorkbook wb = file(3000000005L)) {
            assertEquals(2, wb.getNumberOfSheets());
            Sheet lessons = wb.getSheet("课节");
            assertEquals("L0101 L0102 L0201 L0401", cell(lessons, 5, 0) + " " + cell(lessons, 6, 0) + " " + cell(lessons, 7, 0) + " " + cell(lessons, 8, 0));
        }
        // the same through the query entity: every lesson of a course, not only its first
        Map<String, Object> byQuery = params(3000000007L, "306", "Filter");
        byQuery.put("queryEntityId", "expt_course_q");
        ServiceFactory.getService(IExportService.class).submitNewTask(byQuery);
        try (XSSFWorkbook wb = file(3000000007L)) {
            Sheet lessons = wb.getSheet("课节");
            assertEquals("L0101 L0102 L0201 L0401", cell(lessons, 5, 0) + " " + cell(lessons, 6, 0) + " " + cell(lessons, 7, 0) + " " + cell(lessons, 8, 0));
        }
    }

    @Test
    void parentValuesAreRepeatedWhenTheSystemParameterSaysSo() throws Exception {
        DynamicObject sysParam = BusinessDataServiceHelper.loadSingle(1L, "hies_diaesysparam");
        sysParam.set("isexptautofillpentry", true);
        DataStore.save(sysParam);
        ServiceFactory.getService(IExportService.class).submitNewTask(params(3000000004L, "302", "Filter"));
        try (XSSFWorkbook wb = file(3000000004L)) {
            assertEquals("C001 L0102", cell(wb.getSheetAt(0), 6, 0) + " " + cell(wb.getSheetAt(0), 6, 2));
        }
    }

    @Test
    void templatePluginsChangeHeaderValuesAndStyles() throws Exception {
        ServiceFactory.getService(IExportService.class).submitNewTask(params(3000000006L, "304", "Filter"));
        try (XSSFWorkbook wb = file(3000000006L)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("controlFlag cusfield", cell(sheet, 3, 6) + " " + cell(sheet, 3, 7));
            assertEquals("C001_777", cell(sheet, 5, 0));
            assertEquals(777d, sheet.getRow(5).getCell(2).getNumericCellValue());
            assertEquals(IndexedColors.RED.getIndex(), sheet.getRow(5).getCell(1).getCellStyle().getFillForegroundColor());
        }
    }

    @Test
    void historyModelEntityExportsOnlyCurrentVersions() throws Exception {
        Map<String, Object> params = params(3000000009L, "307", "Filter");
        params.put("formId", "expt_position");
        ServiceFactory.getService(IExportService.class).submitNewTask(params);
        assertEquals("kd.hr.hies.formplugin.HisModelComHRExptPlugin,", task(3000000009L).getString("pluginrunlog_tag"));
        try (XSSFWorkbook wb = file(3000000009L)) {
            assertEquals("P01 讲师 P02", cell(wb.getSheetAt(0), 5, 0) + " " + cell(wb.getSheetAt(0), 5, 1) + " " + cell(wb.getSheetAt(0), 6, 0));
            assertEquals(6, wb.getSheetAt(0).getLastRowNum());
        }
        // a history-model related entity: every course of a main entity without history, current plan versions only
        ServiceFactory.getService(IExportService.class).submitNewTask(params(3000000006L, "308", "Filter"));
        try (XSSFWorkbook wb = file(3000000006L)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("C001 Java 入门计划 C002 C004", cell(sheet, 5, 0) + " " + cell(sheet, 5, 3) + " " + cell(sheet, 6, 0) + " " + cell(sheet, 8, 0));
        }
        params = params(3000000010L, "310", "Filter");
        params.put("formId", "expt_position");
        ServiceFactory.getService(IExportService.class).submitNewTask(params);
        try (XSSFWorkbook wb = file(3000000010L)) {
            Sheet plans = wb.getSheet("教学计划");
            assertEquals("Java 入门计划 PL02", cell(plans, 5, 1) + " " + cell(plans, 6, 0));
            assertEquals(6, plans.getLastRowNum());
        }
    }

    @Test
    void interruptedTaskIsRecoveredFromItsStoredRequestAndPage() throws Exception {
        Result result = ServiceFactory.getService(IExportService.class).recoveryTask(3000000008L);
        assertTrue(result.isSuccess());
        assertEquals("2", task(3000000008L).getString("status"));
        try (XSSFWorkbook wb = file(3000000008L)) {
            assertEquals("C004", cell(wb.getSheetAt(0), 9, 0));
        }
        assertThrows(KDBizException.class, () -> ServiceFactory.getService(IExportService.class).recoveryTask(3000000009L));
    }

    @Test
    void failingLoaderStopsTheTask() {
        Map<String, Object> params = params(3000000002L, "301", "Filter");
        params.put("opPlugins", "kd.hr.expt.formplugin.FailingTestPlugin");
        ServiceFactory.getService(IExportService.class).submitNewTask(params);
        DynamicObject task = task(3000000002L);
        assertEquals("3", task.getString("status"));
        assertTrue(task.getString("systemerrlog_tag").contains("plug-in failed"));
        assertEquals("stop", HRAppCache.get("hies").get("export_3000000002_status", String.class));
        assertFalse(Thread.interrupted());
    }

    @Test
    void taskFailingBeforeItsOptionsHandsBackItsSlot() {
        DataStore.delete("hies_diaesysparam", 1L);
        int permits = ExportTaskDispatcher.getInstance().getChildThreadSemaphore().availablePermits();
        assertFalse(ServiceFactory.getService(IExportService.class).submitNewTask(params(3000000003L, "301", "Filter")).isSuccess());
        assertEquals(permits, ExportTaskDispatcher.getInstance().getChildThreadSemaphore().availablePermits());
    }

    @Test
    void missingTemplateEndsOnTheErrorPath() {
        Result result = ServiceFactory.getService(IExportService.class).submitNewTask(params(3000000003L, "999", "Filter"));
        assertFalse(result.isSuccess());
        assertEquals("999", result.getCode());
        DynamicObject task = task(3000000003L);
        assertEquals("3", task.getString("status"));
        assertNull(task.getString("downloadfileurl"));
        assertTrue(task.getString("systemerrlog_tag").contains("NullPointerException"));
    }
}
