/*
 * Runs one export. It fires afterInitContext, creates a streaming workbook with shared styles,
 * lets either the by-list or the template writer fill it, then serializes the workbook, uploads it
 * and stores the returned path in the context. afterWriteBatch publishes progress to the hies app
 * cache and turns a user "stop" status into the context's terminator flag. On the failure path,
 * end() releases the workbook's temporary files and writeErrorLog appends the stack trace to the
 * context's export log.
 */
package kd.hr.expt.core.init;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.hr.expt.business.template.ExportByListWriter;
import kd.hr.expt.business.template.ExportByTplWriter;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.ExportLog;
import kd.hr.expt.common.plugin.AfterInitContextDto;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.core.monitor.Monitor;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 引出执行：触发初始化事件，写出 Excel，上传并记下文件路径
 */
public class ExportStart {

    private final ExportContext exportContext;

    /**
     * 参与本次引出的工作者，按名称存放（监控器为 "monitor"）
     */
    private final Map<String, Object> workers = new ConcurrentHashMap<>(4);

    /**
     * Created in start(); it stays null if afterInitContext throws, which is why end() checks for
     * null.
     */
    private SXSSFWorkbook workbook;

    public ExportStart(ExportContext exportContext) {
        this.exportContext = exportContext;
    }

    public ExportContext getExportContext() {
        return exportContext;
    }

    public Map<String, Object> getWorkers() {
        return workers;
    }

    public Monitor getMonitor() {
        return (Monitor) workers.get("monitor");
    }

    /**
     * 执行引出；用户终止或取数失败时抛出 InterruptedException
     */
    public void start() throws InterruptedException {
        UserExportPluginEngine.fireUserPluginEvent(this, "afterInitContext", new AfterInitContextDto(exportContext));
        workbook = new SXSSFWorkbook(MCConfigConstant.EXCEL_ROW_ACCESS_WINDOW_SIZE);
        ExportSheetStyle styles = new ExportSheetStyle(workbook);
        // Any other mode, including null, goes to the template writer; the comparison ignores
        // case.
        if ("ByList".equalsIgnoreCase(exportContext.getExportModle())) {
            new ExportByListWriter(this, workbook, styles).write();
        } else {
            new ExportByTplWriter(this, workbook, styles).write();
        }
        // If write() throws, no upload happens and no file path is set.
        exportContext.setFilePath(upload());
    }

    /**
     * 写出过程中每批之后调用：累计完成数，进度与完成数写入缓存 "processing"，并检查用户是否已终止
     */
    public void afterWriteBatch(int finishedBills) {
        exportContext.addFinishedBillCount(finishedBills);
        // Clamped to at least 1 so a total of 0 cannot cause division by zero.
        int total = Math.max(1, exportContext.getTotalBillCount());
        String taskId = String.valueOf(exportContext.getTaskPkId());
        Map<String, Object> processing = new HashMap<>(4);
        // Example: 450 finished of 1000 gives 45; the cap keeps the value at 99 even when every
        // bill is written.
        processing.put("progress", Math.min(99, exportContext.getFinishedBillCount().get() * 100 / total));
        processing.put("finishedBillCount", exportContext.getFinishedBillCount().get());
        processing.put("totalBillCount", exportContext.getTotalBillCount());
        HRAppCache.get("hies").put(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.EXPORT, "processing"), processing);
        Object status = HRAppCache.get("hies").get(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.EXPORT, "status"), String.class);
        // Only the exact value "stop" sets the flag, and nothing here clears it, so a later status
        // cannot undo a stop.
        if ("stop".equals(status)) {
            exportContext.setUserHasTerminator(true);
        }
    }

    private String upload() {
        String fileName = exportContext.getFileName();
        if (StringUtils.isBlank(fileName)) {
            // Default name: the main entity's localized display name plus the current time as
            // yyyyMMddHHmmss.
            fileName = exportContext.getMainEntityType().getDisplayName().getLocaleValue() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        fileName = fileName + ".xlsx";
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            // In POI, dispose() deletes the temporary files SXSSF keeps on disk for rows already
            // flushed out of the window.
            workbook.dispose();
            // Files are stored under a folder per task id.
            String path = "/hies/export/" + exportContext.getTaskPkId() + "/" + fileName;
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, new ByteArrayInputStream(out.toByteArray())));
        } catch (IOException e) {
            // IO failures are rethrown unchecked, so start() does not declare IOException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 结束（出错或终止时）：释放工作簿的临时文件
     */
    public void end() {
        if (workbook != null) {
            workbook.dispose();
        }
    }

    public void writeErrorLog(Throwable e) {
        if (exportContext.getExportLog() == null) {
            exportContext.setExportLog(new ExportLog());
        }
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        // Each call appends one full stack trace; the log is created lazily on the first error.
        exportContext.getExportLog().getErrorLogs().add(text.toString());
    }
}
