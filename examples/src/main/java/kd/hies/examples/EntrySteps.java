/*
 * Adds two runner entries for the entry template preview. The entrytpl step calls
 * IEntryTemplateService.genPreView through the dispatcher with a stored template, and the
 * entryxlsx print dumps a generated workbook. The step can first attach local files to the
 * template, and it keeps the service result in Runner.last before showing it. The print reads a
 * given url, or else the data of that last result, or else the current view's latest download,
 * from the temp file cache. For each sheet it lists up to thirteen rows with cell tips and hidden
 * marks, then the merged regions and list validations.
 */
package kd.hies.examples;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hies.common.dto.Result;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** The entry template steps: the template service called as the form calls it, and a look into written .xlsx files. */
final class EntrySteps {

    private EntrySteps() { }

    static void register() {
        Runner.STEPS.put("entrytpl", EntrySteps::preview);
        Runner.PRINTS.put("entryxlsx", EntrySteps::xlsx);
    }

    /**
     * {"entrytpl": <hies_entry_tpl id>, "params": {...}}: the stored template and the params, sent through the
     * service dispatcher to IEntryTemplateService.genPreView as the template form's preview does;
     * "attach": {"<panel>": "<file>"} first stores files as attachments of the saved template.
     */
    static void preview(JSONObject step) {
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(step.getLong("entrytpl"), "hies_entry_tpl");
        JSONObject attach = step.getJSONObject("attach");
        // attach is optional. Each key is an attachment panel key and each value a local path,
        // read whole into memory and stored under the path's last name part. A failed read stops
        // the step with an UncheckedIOException.
        for (String panel : attach == null ? new ArrayList<String>() : attach.keySet()) {
            Path file = Paths.get(attach.getString(panel));
            try {
                AttachmentServiceHelper.addAttachment("hies_entry_tpl", tpl.getPkValue(), panel, file.getFileName().toString(), Files.readAllBytes(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // The params are copied into an insertion-ordered map. The service gets the step's keys in
        // order, or an empty map when the step has no params.
        Map<String, Object> params = new LinkedHashMap<>();
        if (step.getJSONObject("params") != null) {
            params.putAll(step.getJSONObject("params"));
        }
        // Runner.last keeps the result so a later entryxlsx print can take the generated file's
        // key from its data.
        Runner.last = DispatchServiceHelper.invokeService("kd.hrmp.hies.entry.servicehelper", "hrcs", "IEntryTemplateService", "genPreView", tpl, params);
        Runner.show(Runner.last);
    }

    /** {"print": "entryxlsx"} prints the file of the last result or the current view's last download; "entryxlsx:<url>" a given one. */
    static Object xlsx(String url) {
        String file = url;
        // A given url wins. The last result is used only when it is a Result, and its data is
        // taken as the file key.
        if (file == null && Runner.last instanceof Result) {
            file = (String) ((Result) Runner.last).getData();
        }
        if (file == null && FormSteps.current != null && !FormSteps.current.downloads.isEmpty()) {
            file = FormSteps.current.downloads.get(FormSteps.current.downloads.size() - 1);
        }
        if (file == null) {
            return "no file";
        }
        List<String> out = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        // Reads from the temp file cache, so the file key must be a temp cache url. A read failure
        // is returned as text rather than thrown, so the print still shows something.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(file);
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            out.add(file);
            for (Sheet sheet : wb) {
                int index = wb.getSheetIndex(sheet);
                out.add("sheet " + sheet.getSheetName() + (wb.isSheetHidden(index) ? " (hidden)" : ""));
                for (Row row : sheet) {
                    // Row numbers are zero-based and only existing rows are visited. The first row
                    // numbered above 12 ends the sheet's listing with an ellipsis, so at most 13
                    // rows print.
                    if (row.getRowNum() > 12) {
                        out.add("  ...");
                        break;
                    }
                    List<String> cells = new ArrayList<>();
                    for (Cell cell : row) {
                        // Columns print by zero-based index. Newlines are escaped and carriage
                        // returns dropped so each row fits on one line; for example, a column 2
                        // cell holding a, a newline and b prints as 2=a\nb.
                        String text = cell.getColumnIndex() + "=" + formatter.formatCellValue(cell).replace("\n", "\\n").replace("\r", "");
                        Comment comment = cell.getCellComment();
                        if (comment != null) {
                            // A cell comment is shown as a tip after the cell value.
                            text += " [tip: " + comment.getString().getString().replace("\n", "\\n") + "]";
                        }
                        cells.add(text);
                    }
                    // Rows with zero height are marked as hidden.
                    out.add("  row " + row.getRowNum() + (row.getZeroHeight() ? " (hidden)" : "") + ": " + String.join(" | ", cells));
                }
                for (CellRangeAddress merged : sheet.getMergedRegions()) {
                    out.add("  merged " + merged.formatAsString());
                }
                for (DataValidation validation : sheet.getDataValidations()) {
                    CellRangeAddressList regions = validation.getRegions();
                    List<String> ranges = new ArrayList<>();
                    for (CellRangeAddress range : regions.getCellRangeAddresses()) {
                        ranges.add(range.formatAsString());
                    }
                    // Each validation prints its cell ranges and its first formula, which for a
                    // list constraint names the values offered.
                    out.add("  list " + String.join(",", ranges) + " = " + validation.getValidationConstraint().getFormula1());
                }
            }
        } catch (Exception e) {
            return "cannot read " + file + ": " + e;
        }
        return String.join("\n", out);
    }
}
