// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

/** A list query: entity, filters, order, page. */
public class QueryBuilder {
    private String entityName;
    private QFilter[] filters = new QFilter[0];
    private String orderBys;
    private int start;
    private int limit;
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public QFilter[] getFilters() { return filters; }
    public void setFilters(QFilter[] filters) { this.filters = filters; }
    public String getOrderBys() { return orderBys; }
    public void setOrderBys(String orderBys) { this.orderBys = orderBys; }
    public void setStart(int start) { this.start = start; }
    public void setLimit(int limit) { this.limit = limit; }
}
