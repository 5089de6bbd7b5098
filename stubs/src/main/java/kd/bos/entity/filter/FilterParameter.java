// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public FilterParameter() {
    }

    public FilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
