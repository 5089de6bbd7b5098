// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;
    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
}
