// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form;

public class ConfirmCallBackListener {
    private String callBackId;
    private Object plugin;
    public ConfirmCallBackListener(String callBackId, Object plugin) { this.callBackId = callBackId; this.plugin = plugin; }
    public String getCallBackId() { return callBackId; }
    public Object getPlugin() { return plugin; }
}
