/*
 * Registers runner steps for the entry-import flow. One step opens the import start form modally
 * over the current view, one writes test spreadsheets, and one prints the import state held in the
 * hies app cache. xlsx either starts an empty workbook or copies a template from the current
 * view's latest download or from a path, writes the non-empty strings into the first sheet, and
 * saves the result to disk. importResults lists the cache entries whose keys start with import and
 * masks their task ids. On request it opens the failed-rows file named in an _urls entry through
 * cells. open treats a name as a local file when one exists, and otherwise as an attachment file
 * service url.
 */
package kd.hies.examples;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.cache.HRAppCache;

/**
 * The host's part of an entry import:
 * {"importentry": {custom params}} opens the import form from the current form's entry grid (the current form is its parent);
 * {"xlsx": "out.xlsx", "from": "download" | path, "rows": {"5": ["a", "", "b"]}} writes rows ("" leaves a cell blank) into a copy of the template
 * (the current view's last download, or a file), or into a new workbook when "from" is absent;
 * {"print": "import"} prints the import tasks' cache entries, {"print": "import:file"} also the cells of each failed-rows file.
 */
public class EntryImportSteps {

    public static void register() {
        // Only importentry runs inside FormSteps.act. xlsx and the import print change no view, so
        // no changes are printed for them.
        Runner.STEPS.put("importentry", s -> FormSteps.act(() -> importEntry(s.getJSONObject("importentry"))));
        Runner.STEPS.put("xlsx", EntryImportSteps::xlsx);
        Runner.PRINTS.put("import", EntryImportSteps::importResults);
    }

    static void importEntry(JSONObject params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hies_entryimportstart");
        // A modal show type lets FormSteps.act switch current to the import form once it opens.
        p.getOpenStyle().setShowType(ShowType.Modal);
        if (params != null) {
            p.setCustomParams(params);
        }
        // Needs a current view, which becomes the import form's parent.
        FormSteps.current.showForm(p);
    }

    static void xlsx(JSONObject s) {
        String from = s.getString("from");
        // Without "from", the workbook starts empty and gets one sheet named by "sheet", or
        // Sheet1. With "from", rows are written into the template's first sheet.
        try (Workbook wb = from == null ? new XSSFWorkbook() : new XSSFWorkbook(open(from))) {
            Sheet sheet = wb.getNumberOfSheets() == 0 ? wb.createSheet(s.getString("sheet") == null ? "Sheet1" : s.getString("sheet"))
                    : wb.getSheetAt(0);
            JSONObject rows = s.getJSONObject("rows");
            // Row keys are zero-based row indexes given as strings; for example "5" fills the
            // sixth row. A non-numeric key throws NumberFormatException, which is rethrown below
            // as IllegalStateException.
            for (String r : rows.keySet()) {
                Row row = sheet.getRow(Integer.parseInt(r)) == null ? sheet.createRow(Integer.parseInt(r)) : sheet.getRow(Integer.parseInt(r));
                JSONArray cells = rows.getJSONArray(r);
                for (int c = 0; c < cells.size(); c++) {
                    // A null or empty string leaves its column untouched, so any template value
                    // there stays. For ["a", "", "b"] only columns 0 and 2 are written, as text
                    // cells.
                    if (cells.get(c) != null && !cells.getString(c).isEmpty()) {
                        (row.getCell(c) == null ? row.createCell(c) : row.getCell(c)).setCellValue(cells.getString(c));
                    }
                }
            }
            File out = new File(s.getString("xlsx"));
            // Parent folders are created when the path names any. A bare file name has no parent
            // and is written to the working directory.
            if (out.getParentFile() != null) {
                out.getParentFile().mkdirs();
            }
            try (OutputStream os = new FileOutputStream(out)) {
                wb.write(os);
            }
            System.out.println("  wrote " + out.getPath());
        } catch (Exception e) {
            // Every failure, including I/O and parse errors, becomes unchecked, because the step
            // table holds Consumers, which cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static InputStream open(String from) throws Exception {
        if ("download".equals(from)) {
            // Takes the last entry of the current view's downloads. An empty list throws
            // IndexOutOfBoundsException.
            List<String> downloads = FormSteps.current.downloads;
            from = downloads.get(downloads.size() - 1);
        }
        // A path that exists locally is read from disk. Any other name is read through the
        // attachment file service.
        return new File(from).exists() ? new FileInputStream(from) : FileServiceFactory.getAttachmentFileService().getInputStream(from);
    }

    static Object importResults(String arg) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, String> e : HRAppCache.entries("hies").entrySet()) {
            if (!e.getKey().startsWith("import")) {
                continue;
            }
            // A 36-character hex-and-dash id between underscores is replaced with <task> so
            // printed keys do not change from run to run. For example, import_<36-character
            // id>_urls prints as import_<task>_urls.
            lines.add(e.getKey().replaceAll("_[0-9a-f-]{36}_", "_<task>_") + " = " + e.getValue());
            // With the argument file, the JSON value of each _urls entry supplies an errorFileData
            // url, and the cells of that workbook are printed right after the entry.
            if (e.getKey().endsWith("_urls") && "file".equals(arg)) {
                lines.add(cells(JSON.parseObject(e.getValue()).getString("errorFileData")));
            }
        }
        // Every line after the first is indented two spaces, including the lines of the cells
        // listings.
        return String.join("\n", lines).replace("\n", "\n  ");
    }

    /** The non-empty rows of each sheet of a workbook, cells separated by " | ". */
    static String cells(String url) {
        // Each cell prints by address with its formatted value, for example B2=abc, and newlines
        // are escaped so each row stays on one line. Rows without cells are skipped and hidden
        // sheets are marked.
        StringBuilder sb = new StringBuilder();
        DataFormatter f = new DataFormatter();
        try (InputStream in = open(url); Workbook wb = new XSSFWorkbook(in)) {
            for (Sheet sheet : wb) {
                sb.append("sheet ").append(sheet.getSheetName()).append(wb.isSheetHidden(wb.getSheetIndex(sheet)) ? " (hidden)" : "").append('\n');
                for (Row row : sheet) {
                    List<String> values = new ArrayList<>();
                    for (Cell cell : row) {
                        values.add(cell.getAddress() + "=" + f.formatCellValue(cell).replace("\n", "\\n"));
                    }
                    if (!values.isEmpty()) {
                        sb.append("  ").append(String.join(" | ", values)).append('\n');
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The trim drops the final newline so the caller's join adds no blank line.
        return sb.toString().trim();
    }
}
