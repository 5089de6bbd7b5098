/*
 * Builds the failed-rows file by re-reading the local import file through the failed-sheet
 * handler; any exception is only logged.
 */
package kd.hrmp.hies.entry.core.parse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

/**
 * 生成引入失败文件：重新读取引入文件，只保留有错误的行并写上错误信息，上传后地址放入缓存
 */
public class EntryReporter {

    private static final Log LOGGER = LogFactory.getLog(EntryReporter.class);

    private final EntryImportStarter importStarter;

    public EntryReporter(EntryImportStarter importStarter) {
        this.importStarter = importStarter;
    }

    public void genReport() {
        EntryImportContext importContext = importStarter.getImportContext();
        try {
            new EntryExcelImptFailedSheetHandler(importContext).parse(importContext.getFileLocalPath());
        } catch (Exception e) {
            LOGGER.error("EntryReporter.genReport() error:", e);
        } finally {
            // The local temp file is deleted whether or not the report succeeded, so this must run
            // after every stage that reads fileLocalPath.
            ImportFileUtil.deleteLocalTempFile(importContext.getFileLocalPath());
        }
    }
}
