// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.events;

public class AfterDoOperationEventArgs extends java.util.EventObject {
    private final String operateKey;
    private final boolean success;
    public AfterDoOperationEventArgs(Object source, String operateKey, boolean success) { super(source); this.operateKey = operateKey; this.success = success; }
    public String getOperateKey() { return operateKey; }
    public boolean isSuccess() { return success; }
}
