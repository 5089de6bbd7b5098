// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form;

public class CloseCallBack {
    private Object plugin;
    private String actionId;
    public CloseCallBack(Object plugin, String actionId) { this.plugin = plugin; this.actionId = actionId; }
    public Object getPlugin() { return plugin; }
    public String getActionId() { return actionId; }
}
