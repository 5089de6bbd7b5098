// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService SERVICE = new FileService();

    public static FileService getAttachmentFileService() {
        return SERVICE;
    }
}
