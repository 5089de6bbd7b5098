// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.events;

public class MessageBoxClosedEvent extends java.util.EventObject {
    private final String callBackId;
    private final kd.bos.form.MessageBoxResult result;
    private final String customVaule;
    public MessageBoxClosedEvent(Object source, String callBackId, kd.bos.form.MessageBoxResult result, String customValue) {
        super(source); this.callBackId = callBackId; this.result = result; this.customVaule = customValue;
    }
    public String getCallBackId() { return callBackId; }
    public kd.bos.form.MessageBoxResult getResult() { return result; }
    public String getCustomVaule() { return customVaule; }
}
