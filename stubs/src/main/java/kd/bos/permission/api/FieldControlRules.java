// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.permission.api;

import java.io.Serializable;

/** Field-level permission rules; the stand-in restricts no field. */
public class FieldControlRules implements Serializable {
    private static final long serialVersionUID = 1L;
}
