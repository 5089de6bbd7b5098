// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.util;

/** The same checks as kd.bos.orm.util.CollectionUtils. */
public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}
