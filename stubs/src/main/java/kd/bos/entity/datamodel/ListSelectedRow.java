// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object primaryKeyValue;
    public ListSelectedRow() { }
    public ListSelectedRow(Object pk) { this.primaryKeyValue = pk; }
    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    @Override
    public String toString() { return String.valueOf(primaryKeyValue); }
}
