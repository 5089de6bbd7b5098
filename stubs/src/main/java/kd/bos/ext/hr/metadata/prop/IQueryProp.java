// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.ext.hr.metadata.prop;

/** Marks a property read through an HR query entity. */
public interface IQueryProp {
}
