// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.ext.hr.metadata.prop;

import kd.bos.entity.property.BasedataProp;

/** A base data property read through an HR person query entity. */
public class QueryProp extends BasedataProp implements IQueryProp {
}
