// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.permission.api;

import java.io.Serializable;

/** The organisations a user may use; the stand-in grants all. */
public class HasPermOrgResult implements Serializable {
    private static final long serialVersionUID = 1L;
}
