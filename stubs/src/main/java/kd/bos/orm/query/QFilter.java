// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.orm.query;

import java.io.Serializable;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
}
