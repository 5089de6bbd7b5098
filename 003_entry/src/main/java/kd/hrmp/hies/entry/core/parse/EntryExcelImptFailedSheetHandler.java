/*
 * Builds a workbook of the rows that failed import. Each parsed source row goes through
 * handleSheet, which copies the header rows as they are and keeps a data row only when the import
 * log holds a row error for it, writing the error message beside that row. Failed rows are packed
 * upward from the first data row through curErrorLineNum, so the output has no gaps. When the last
 * sheet in getAllSheetNames ends, the workbook is written to a temp file and uploaded through the
 * attachment file service, and the returned URL goes into the import context and into the hies app
 * cache under the task's import "urls" path. The workbook is disposed and closed after that
 * upload, so a handler serves a single import.
 */
package kd.hrmp.hies.entry.core.parse;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;
import org.xml.sax.SAXException;

public class EntryExcelImptFailedSheetHandler extends SheetHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryExcelImptFailedSheetHandler.class);

    private final EntryImportContext importContext;
    /**
     * Streaming workbook holding every output sheet; its window is 5000 rows, so older rows are
     * flushed to disk as writing goes on.
     */
    private final SXSSFWorkbook sxssfWorkbook;
    private final Map<String, SXSSFSheet> sheetsMap = new HashMap<>();
    /**
     * Cell styles keyed by integer; key -1 is the style given to error message cells.
     */
    private final Map<Integer, CellStyle> stylesMap = new HashMap<>();
    /**
     * Field-name row written for each sheet, kept so handleSheetComments can attach comments to
     * it.
     */
    private final Map<String, SXSSFRow> nameRowsMap = new HashMap<>();

    /**
     * 错误日志当前所在行.
     */
    private int curErrorLineNum;
    /**
     * 字段名称所在行
     */
    private int fieldNameIndex = 4;

    public EntryExcelImptFailedSheetHandler(EntryImportContext importContext) {
        this.importContext = importContext;
        sxssfWorkbook = new SXSSFWorkbook(5000);
        hasErrorRow = importContext.isHasErrorRow();
        // Starts one row above the first data row so the first failed row lands on it: a start row
        // number of 6 gives 5 here, and the first failed row is written at index 6.
        curErrorLineNum = importContext.getStartRowNum() - 1;

        initStylesMap(sxssfWorkbook, stylesMap);
    }

    @Override
    public void handleRow(SheetHandler.ParsedRow currentRow) {
        // Hands each parsed row, with this handler's workbook, sheet map and style map, to the
        // inherited initBook with isAllData false.
        initBook(sxssfWorkbook, sheetsMap, stylesMap, currentRow, false);
    }

    @Override
    public void handleSheet(SheetHandler.ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sxssfSheet,
                            Map<Integer, CellStyle> stylesMap, boolean isAllData) {
        int currRowNum = parsedRow.getRowNum();
        // Snapshot of the last output line used; rows at or below it are header rows copied to
        // their own positions.
        int errStartLinr = curErrorLineNum;
        // Merge cells and data column styles are set up once per sheet, on its first row.
        if (currRowNum == 0) {
            handleMergeCells(sxssfSheet, importContext.getMergeCellList().get(getCurrentSheetName()), hasErrorRow, true);
            handleDataColStyle(workbook, sxssfSheet, stylesMap, hasErrorRow);
        }
        if (currRowNum == fieldNameIndex) {
            SXSSFRow curRow = getRow(sxssfSheet, currRowNum);
            curRow.setHidden(parsedRow.isHideRow());
            nameRowsMap.put(getCurrentSheetName(), curRow);

            // Without an error column in the source, column 0 of the field-name row gets the
            // import-result heading and a width of 12800, which is 50 characters in Excel's 1/256
            // units.
            if (!hasErrorRow) {
                SXSSFCell cell = curRow.createCell(0);
                cell.setCellValue(
                        ResManager.loadKDString("引入结果", HiesEntryRes.ExcelImportFailedSheetHandler_0.resId(), "hrmp-hies-entry"));
                sxssfSheet.setColumnWidth(0, 12800);
            }
        } else if (currRowNum > errStartLinr) {
            ImportLog importLog = importContext.getImportLog();
            ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog = importLog.getRowErrors().get(getCurrentSheetName());
            int curLine = writeErrCell(sxssfSheet, stylesMap, currRowNum, errorLog, parsedRow);
            // A data row with no error entry is dropped, so handleCorrectRow below never copies
            // it.
            if (curLine < 0) {
                return;
            }
            // The row's data is then copied to the packed output line rather than to its source
            // row number.
            currRowNum = curLine;
        }

        handleCorrectRow(parsedRow, workbook, sxssfSheet, stylesMap, currRowNum);

    }

    private int writeErrCell(SXSSFSheet sheet, Map<Integer, CellStyle> stylesMap, int currRowNum,
                             ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog,
                             SheetHandler.ParsedRow parsedRow) {
        // Error logs are keyed by one-based row number, so parsed row 7 looks up key 8; a sheet
        // with no error map yields no entry.
        ImportRowErrorLog rowErrLog = errorLog == null ? null : errorLog.get(currRowNum + 1);
        if (rowErrLog != null) {
            String mergeLogStr;
            // Messages longer than 4000 characters keep the first 3996 and add three dots, giving
            // 3999 characters.
            if (rowErrLog.getMsg().length() > 4000) {
                mergeLogStr = rowErrLog.getMsg().substring(0, 3996);
                mergeLogStr = mergeLogStr.concat("...");
            } else {
                mergeLogStr = rowErrLog.getMsg();
            }
            // Advances the shared counter before use, so each failed row takes the next free line
            // and its copied data shares that line.
            SXSSFRow curRow = getRow(sheet, ++curErrorLineNum);
            curRow.setHidden(parsedRow.isHideRow());

            SXSSFCell cell = getCell(curRow);
            currRowNum = curErrorLineNum;
            cell.setCellValue(mergeLogStr);
            cell.setCellStyle(stylesMap.get(-1));
        } else {
            return -1;
        }
        return currRowNum;
    }

    @Override
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        handleValidations(cellValidations, sheetsMap);
    }

    @Override
    public void handleSheetComments(Map<String, CommentsTable> comments) {
        // Comments are written against the recorded field-name rows, then the source comment
        // tables are cleared.
        handleSheetComments(sxssfWorkbook, nameRowsMap, fieldNameIndex);
        if (comments != null) {
            comments.clear();
        }
    }

    @Override
    public void endDocument() throws SAXException {

        super.endDocument();
        XSSFSheet sheet = sxssfWorkbook.getXSSFWorkbook().getSheet(getCurrentSheetName());
        if (sheet != null) {
            CTWorksheet ctSheet = sxssfWorkbook.getXSSFWorkbook().getSheet(getCurrentSheetName()).getCTWorksheet();

            // One extra column is counted when the source had no error column, matching the result
            // column added in the field-name row.
            String ref = HIESUtil.tranDecimalToBase26(hasErrorRow ? getColCount() : getColCount() + 1);
            // The used range runs from A1 to that column and the handler's row count.
            ctSheet.getDimension().setRef("A1:".concat(ref).concat(String.valueOf(getRowCount())));
        }

        List<String> allsheets = getAllSheetNames();
        String lastsheet = getAllSheetNames().get(allsheets.size() - 1);

        // The file is produced once, when the last sheet in the list ends; earlier sheets only get
        // their dimension set.
        if (getCurrentSheetName().equals(lastsheet)) {
            ignoreSheet(sxssfWorkbook);
            try {
                generateFileUrl(sxssfWorkbook);
                writeUrlCache();
            } catch (IOException ioException) {
                // An IO failure is only logged, so no URL is cached and the import carries on.
                LOGGER.error("EntryExcelImptFailedSheetHandler_endDocument() ioException:{}",
                        ioException.getMessage());
            }
        }
    }

    private void writeUrlCache() {
        // Stores the uploaded error file URL under the errorFileData key at the task's import urls
        // path in the hies cache.
        IHRAppCache cache = HRAppCache.get("hies");
        Map<String, String> customData = Maps.newHashMapWithExpectedSize(2);
        customData.put("errorFileData", importContext.getErrorFileForErrorData());
        cache.put(MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskid()),
                        ImportCacheKeyType.IMPORT, "urls"), customData);
    }

    private void generateFileUrl(SXSSFWorkbook workbook) throws IOException {
        // Temp file named with a random UUID; the workbook is written to it and then streamed to
        // the file service.
        File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        // Both streams open on the same file; the input stream is read only after write has filled
        // it.
        try (OutputStream fos = new FileOutputStream(temp); FileInputStream fis = new FileInputStream(temp)) {
            workbook.write(fos);
            String firstFileName =
                    ResManager.loadKDString("引入失败_", HiesEntryRes.ExcelImportFailedSheetHandler_6.resId(), "hrmp-hies-entry");
            LocalDate now = LocalDate.now();
            // The name is the localized prefix, the source file name up to its first dot, an
            // underscore, then month and day: staff.v2.xlsx on 3 March gives prefix plus
            // staff_0303.xlsx.
            String fileName = firstFileName.concat(importContext.getFileName().split("\\.")[0])
                    .concat("_").concat(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth())).concat(".xlsx");
            RequestContext rc = RequestContext.getOrCreate();
            // The storage path adds the main form id plus a fresh UUID so repeated exports get
            // distinct paths.
            String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(),
                    importContext.getServiceAppId(), importContext.getMainFormId() + UUID.randomUUID().toString(),
                    fileName);

            String uploadUrl = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, fis));
            importContext.setErrorFileForErrorData(uploadUrl);
        } finally {
            // Dispose removes the streaming workbook's own temp files; the local copy is deleted
            // afterwards, and a failure there is only logged.
            workbook.dispose();
            workbook.close();
            try {
                ImportFileUtil.deleteLocalTempFile(temp.getPath());
            } catch (Throwable e) {
                LOGGER.error(e);
            }
        }
    }
}
