// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;
    public Object[] getPrimaryKeyValues() { return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(); }
}
