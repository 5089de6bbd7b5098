/*
 * Implements both the import and export plugin interfaces and gives each the same base-data sheet
 * set, createorg and job. The import side sets it when the template is built, and the export side
 * sets it after its context is initialised.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import java.util.HashSet;
import java.util.Set;

import kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

public class GenF7SheetPlugin implements HREntryImportPlugin, HREntryExportPlugin {

    @Override
    public void beforeCreateTemplate(BeforeCreateTemplateEventArgs args) {
        // Each call builds its own set, so the two hooks never share one instance.
        Set<String> displayBdSheets = new HashSet<>(10);
        displayBdSheets.add("createorg");
        displayBdSheets.add("job");
        args.setDisplayBdSheets(displayBdSheets);
    }

    /**
     * This AfterInitContextArgs is the export type from the expt package, not the import type of
     * the same name.
     */
    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        Set<String> displayBdSheets = new HashSet<>(10);
        displayBdSheets.add("createorg");
        displayBdSheets.add("job");
        args.setDisplayBdSheets(displayBdSheets);
    }
}
