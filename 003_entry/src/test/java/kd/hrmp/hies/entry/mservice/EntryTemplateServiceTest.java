/*
 * Tests the entry template preview service by calling it through the service dispatcher with a
 * stored template record and the parameters the template form's preview sends. XlsxFiles.loadDemo
 * runs once before all tests and XlsxFiles.dropSysparam once after, and the tests rely on demo
 * records 3 and 4. One test attaches a one-sheet workbook to template 4 and expects that sheet to
 * come before the generated sheet. The other expects template 3 to give a failed result with no
 * data and a fixed message.
 */
package kd.hrmp.hies.entry.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hies.common.dto.Result;
import kd.hrmp.hies.entry.XlsxFiles;

/** The template service as the template form's preview calls it: description sheets, and a template without fields. */
class EntryTemplateServiceTest {

    @BeforeAll
    static void load() {
        XlsxFiles.loadDemo();
    }

    @AfterAll
    static void drop() {
        XlsxFiles.dropSysparam();
    }

    /**
     * Loads the template by id and calls genPreView with formId, appId and a source of preView.
     * When the call succeeds, the result's data is a file key that XlsxFiles.open can read.
     */
    private static Result preview(long tplId) {
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplId, "hies_entry_tpl");
        Map<String, Object> map = new HashMap<>();
        map.put("formId", "hies_entry_tpl");
        map.put("appId", "hrcs");
        map.put("source", "preView");
        return DispatchServiceHelper.invokeService("kd.hrmp.hies.entry.servicehelper", "hrcs", "IEntryTemplateService", "genPreView", tpl, map);
    }

    @Test
    void descriptionSheetsOfTheAttachedFileComeFirst() throws Exception {
        // Builds a workbook in memory with one sheet and one cell, then serializes it to bytes so
        // it can be stored as an attachment.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XSSFWorkbook desc = new XSSFWorkbook()) {
            desc.createSheet("填写说明").createRow(0).createCell(0).setCellValue("说明");
            desc.write(bytes);
        }
        // The workbook is stored as an attachment of template 4 under the attpanelapdescsheet
        // panel before the preview is generated. The assertions below expect its sheet at index 0
        // and the generated sheet at index 1.
        AttachmentServiceHelper.addAttachment("hies_entry_tpl", 4L, "attpanelapdescsheet", "desc.xlsx", bytes.toByteArray());
        Result result = preview(4L);
        assertTrue(result.isSuccess(), result.getMsg());
        try (XSSFWorkbook wb = XlsxFiles.open((String) result.getData())) {
            assertEquals("填写说明", wb.getSheetName(0));
            assertEquals("明细", wb.getSheetName(1));
        }
    }

    @Test
    void templateWithoutImportFieldsGivesNoFile() {
        // By this test's expectations, template 3 has no import field, so the result fails with a
        // message and carries no file.
        Result result = preview(3L);
        assertFalse(result.isSuccess());
        assertNull(result.getData());
        assertEquals("至少配置一个引入字段。", result.getMsg());
    }
}
