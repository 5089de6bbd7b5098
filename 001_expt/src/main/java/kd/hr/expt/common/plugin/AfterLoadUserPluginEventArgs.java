/*
 * Event args that give listeners the export plugin list just loaded, with an extra parameter
 * string passed to AbstractEventArgs; the list reference is stored as given.
 */
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 用户插件加载后事件参数
 */
public class AfterLoadUserPluginEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 1L;

    private final List<HRExportPlugin> userPlugin;

    public AfterLoadUserPluginEventArgs(List<HRExportPlugin> userPlugin, String extParams) {
        super(extParams);
        this.userPlugin = userPlugin;
    }

    public List<HRExportPlugin> getUserPlugin() {
        return userPlugin;
    }
}
