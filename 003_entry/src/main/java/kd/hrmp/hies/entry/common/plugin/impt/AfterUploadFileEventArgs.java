/*
 * Event arguments for the point after the import file is uploaded. They carry only the import
 * context and the shared fields.
 */
package kd.hrmp.hies.entry.common.plugin.impt;


import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 上传文件后事件参数
 */
public class AfterUploadFileEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1L;

    public AfterUploadFileEventArgs(EntryImportContext context) {
        super(context);
    }
}
