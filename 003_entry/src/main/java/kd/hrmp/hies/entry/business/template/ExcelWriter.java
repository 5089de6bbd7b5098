/*
 * Base class for entry Excel writers. Subclasses fill the shared streaming workbook wb, then call
 * saveExcelFile once. That call writes the workbook to a local temp file, uploads it to the
 * temporary file cache under the given name, and returns a full download URL.
 */
package kd.hrmp.hies.entry.business.template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hrmp.hies.entry.common.HiesEntryRes;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 分录Excel写入基类：持有流式工作簿，保存并上传到临时文件缓存
 */
public class ExcelWriter {

    private static final Log LOG = LogFactory.getLog(ExcelWriter.class);

    /**
     * The streaming workbook keeps 5000 rows in memory and flushes older rows to disk;
     * saveExcelFile disposes it, so one instance serves one save.
     */
    protected SXSSFWorkbook wb = new SXSSFWorkbook(5000);

    /**
     * 取得行，不存在时创建
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * 写出工作簿并上传到临时文件缓存，返回下载地址；工作簿随后释放
     *
     * @param rc 发起引出的请求上下文
     */
    public String saveExcelFile(String fileName, RequestContext rc) {
        // Binds the given request context to the current thread when it differs, so the cache
        // upload runs under the caller's context.
        if (rc != null && RequestContext.get() != rc) {
            RequestContext.set(rc);
        }
        String name = fileName.endsWith(".xlsx") ? fileName : fileName + ".xlsx";
        File temp = null;
        try {
            // The workbook is written to a uniquely named local file first, then reopened as a
            // stream for the upload.
            temp = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            try (OutputStream out = new FileOutputStream(temp)) {
                wb.write(out);
            }
            try (InputStream in = new FileInputStream(temp)) {
                return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(name, in, 60);
            }
        } catch (IOException e) {
            // IO failures are logged and rethrown as a business exception: a localized prefix
            // followed by the cause's message.
            LOG.error(e);
            throw new KDBizException(ResManager.loadKDString("引出文件保存失败：", HiesEntryRes.ExcelWriter_0.resId(), "hrmp-hies-entry") + e.getMessage());
        } finally {
            // Runs on success and on failure, removing the workbook's own temp data and the local
            // copy.
            wb.dispose();
            if (temp != null) {
                ImportFileUtil.deleteLocalTempFile(temp.getPath());
            }
        }
    }
}
