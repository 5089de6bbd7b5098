// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    private final String operateKey;
    protected AbstractOperate(String operateKey) { this.operateKey = operateKey; }
    public String getOperateKey() { return operateKey; }
}
