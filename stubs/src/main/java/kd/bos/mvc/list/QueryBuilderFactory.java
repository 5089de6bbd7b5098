// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.mvc.list;

import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;

public class QueryBuilderFactory {
    public static QueryBuilder createQueryBuilder(IListDataProvider provider, int start, int limit, boolean custom) {
        QueryBuilder qb = new QueryBuilder();
        qb.setStart(start);
        qb.setLimit(limit);
        return qb;
    }
}
