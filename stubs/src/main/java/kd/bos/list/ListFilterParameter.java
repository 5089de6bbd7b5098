// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> filters) { this.qFilters = filters; }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
}
