/*
 * Runs the parse stage of an import as a Runnable: the sheet handler reads the local file, then
 * the merged regions it found are copied into the context. Any failure is logged and written to
 * the import log as one row error. In every case the starter is marked ended and notified.
 */
package kd.hrmp.hies.entry.core.parse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.HIESUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

/**
 * 解析引入文件：逐行读取数据页签，解析出的单据放入解析队列
 */
public class EntryParser implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(EntryParser.class);

    private final EntryImportStarter importStarter;

    public EntryParser(EntryImportStarter importStarter) {
        this.importStarter = importStarter;
    }

    @Override
    public void run() {
        EntryImportContext importContext = importStarter.getImportContext();
        try {
            EntryImptSheetHandler handler = new EntryImptSheetHandler(importStarter);
            handler.parse(importContext.getFileLocalPath());
            // 失败文件按原文件的合并单元格重建表头
            importContext.getMergeCellList().putAll(handler.getMergeCells());
        } catch (Throwable e) {
            LOGGER.error("EntryParser.run() error:", e);
            int row = importContext.getStartRowNum() + 1;
            importContext.getImportLog().writeRowLog(importContext.getSheetName(), row, row, HIESUtil.formatException(e));
        } finally {
            // Must run even on failure: the validate loop exits only when isEnd is true and the
            // parse queue is empty, so without this it would keep polling.
            importStarter.setEnd(true);
            importStarter.notifyWhenEnd();
        }
    }
}
