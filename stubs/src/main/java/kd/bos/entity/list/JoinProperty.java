// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.list;

/** A property of a query entity read through a join. */
public class JoinProperty {
}
