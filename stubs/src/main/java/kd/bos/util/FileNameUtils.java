// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.util;

public class FileNameUtils {
    /** The storage path of an export file: tenant/account/app/folder/name. */
    public static String getExportFileName(String tenantId, String accountId, String appId, String folder, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + folder + "/" + fileName;
    }
}
