// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    private static final long serialVersionUID = 1L;
}
