package kd.hr.expt.formplugin;

import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

/** A user plug-in that fails while the rows are loaded. */
public class FailingTestPlugin implements HRExportPlugin {

    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        throw new IllegalStateException("plug-in failed");
    }
}
