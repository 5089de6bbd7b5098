// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private final DynamicObjectCollection collection;
    public QueryResult(DynamicObjectCollection collection) { this.collection = collection; }
    public DynamicObjectCollection getCollection() { return collection; }
}
