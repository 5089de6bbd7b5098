/*
 * Import plugin that also extends an HR list form base class; its upload-file hook has an empty
 * body, so it does nothing with the uploaded file.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hies.entry.common.plugin.impt.AfterUploadFileEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

public class AfterUploadFileEventPlugin extends HRDataBaseList implements HREntryImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(AfterUploadFileEventPlugin.class);

    /**
     * Empty hook body.
     */
    @Override
    public void afterUploadFile(AfterUploadFileEventArgs args) {
    }

}
