/*
 * Copies an uploaded Excel file from the temporary file cache or from the attachment file service
 * into a local temp file, returns the file's path, and deletes such files afterwards. Each
 * download creates a new file that the caller has to remove with deleteLocalTempFile.
 */
package kd.hr.hies.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.LogFactory;

/**
 * 引入文件工具
 */
public class ImportFileUtil {

    /**
     * 把临时文件缓存中的文件下载到本地，返回本地路径
     */
    public static String downloadTempFile(String url) throws IOException {
        // try-with-resources closes the remote stream whether or not the copy succeeds.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return saveToLocal(in);
        }
    }

    /**
     * 把附件面板中的文件下载到本地，返回本地路径
     */
    public static String downloadAttachPanelFileToDisk(String url) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return saveToLocal(in);
        }
    }

    private static String saveToLocal(InputStream in) throws IOException {
        // createTempFile already creates an empty file, so the copy needs REPLACE_EXISTING;
        // without it the copy fails with FileAlreadyExistsException.
        File file = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file.getPath();
    }

    /**
     * 删除本地临时文件
     */
    public static void deleteLocalTempFile(String path) {
        // A failed delete is only logged, so cleanup never throws to the caller; a file that is
        // already gone is not an error.
        try {
            Files.deleteIfExists(new File(path).toPath());
        } catch (IOException e) {
            LogFactory.getLog(ImportFileUtil.class).error(e);
        }
    }
}
