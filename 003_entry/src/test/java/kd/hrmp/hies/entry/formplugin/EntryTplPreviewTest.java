/*
 * Checks the preview button of the stored entry template form "hies_entry_tpl" with key 1. The
 * first click must give exactly one download, whose workbook has the template's title and header
 * rows, a cell comment, six data validations, a hidden second sheet and a code-table sheet. A
 * description workbook is then added to the attachment panel and the preview is clicked again. The
 * form is saved and reopened, and both the second download and the reopened form's download must
 * start with the description sheet.
 */
package kd.hrmp.hies.entry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.hrmp.hies.entry.XlsxFiles;

/** The preview button of the stored entry template downloads the template file. */
class EntryTplPreviewTest {

    @BeforeAll
    static void load() {
        // Loads the demo records once for all tests in the class; the drop after all tests removes
        // the system parameter again.
        XlsxFiles.loadDemo();
    }

    @AfterAll
    static void drop() {
        XlsxFiles.dropSysparam();
    }

    @Test
    void previewButtonDownloadsTheTemplate() throws Exception {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hies_entry_tpl");
        p.setPkId(1L);
        p.setStatus(OperationStatus.EDIT);
        FormView view = new FormView(p, null);
        // Stops the test here if the form cannot load the record with key 1 from the demo data.
        assertTrue(view.open());
        view.itemClick("btn_preview", null);
        // The view's messages are the failure text, so a preview that reports an error instead of
        // downloading shows why.
        assertEquals(1, view.downloads.size(), String.valueOf(view.messages));
        // Try-with-resources closes the workbook once the checks are done.
        try (XSSFWorkbook wb = XlsxFiles.open(view.downloads.get(0))) {
            Sheet data = wb.getSheetAt(0);
            assertEquals("演示分录引入模板 # ENTRYTPL001", XlsxFiles.text(data, 0, 0));
            assertEquals("新增并更新", XlsxFiles.text(data, 0, 1));
            assertEquals("entryentity_id", XlsxFiles.text(data, 3, 0));
            assertEquals("job.number", XlsxFiles.text(data, 3, 8));
            assertEquals("自定义备注", XlsxFiles.text(data, 4, 10));
            assertEquals("数量", XlsxFiles.text(data, 4, 2));
            // Row 4, column 3 of the generated sheet must carry a cell comment.
            assertNotNull(data.getRow(4).getCell(3).getCellComment());
            // combo, boolean and the number and name columns of both base data fields
            assertEquals(6, data.getDataValidations().size());
            assertTrue(wb.isSheetHidden(1));
            // the disabled organisation is not offered
            assertEquals("", XlsxFiles.text(wb.getSheetAt(1), 2, 6));
            Sheet jobs = wb.getSheet("职位码表");
            assertEquals("职位类别", XlsxFiles.text(jobs, 0, 2));
            assertEquals("JOB02", XlsxFiles.text(jobs, 2, 0));
        }
        // a description workbook freshly uploaded comes first, and again from the saved template
        Map<String, Object> desc = new HashMap<>();
        try (InputStream in = new FileInputStream("../examples/data/entry-tpl-desc.xlsx")) {
            // The workbook goes into the temp file cache with a lifetime argument of 60, and the
            // attachment entry gets the returned URL under "url".
            desc.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl("desc.xlsx", in, 60));
        }
        ((AttachmentPanel) view.getControl("attpanelapdescsheet")).getAttachmentData().add(desc);
        view.itemClick("btn_preview", null);
        // Saving stores the attachment, so the reopened form, built from the same show parameter,
        // previews from the saved template.
        assertEquals(true, view.invokeOperation("save"), String.valueOf(view.messages));
        FormView reopened = new FormView(p, null);
        assertTrue(reopened.open());
        reopened.itemClick("btn_preview", null);
        // Index 1 of the first view's downloads is the preview made after the attachment was
        // added; the reopened view has only its own first download.
        for (String url : new String[] {view.downloads.get(1), reopened.downloads.get(0)}) {
            try (XSSFWorkbook wb = XlsxFiles.open(url)) {
                assertEquals("填写说明", wb.getSheetName(0));
            }
        }
    }
}
