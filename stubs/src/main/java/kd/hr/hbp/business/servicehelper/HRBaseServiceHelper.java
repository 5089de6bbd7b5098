// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Data access of one entity, over the in-memory store. */
public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public int count(String entity, QFilter[] filters) {
        return DataStore.find(entity, filters, null, -1).size();
    }

    public DynamicObject loadSingle(Object pk) {
        return DataStore.get(entityName, pk);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * This stub ignores selectFields and returns whole stored objects, whereas the platform helper
     * loads only the listed fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.find(entityName, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection c = DataStore.query(entityName, selectFields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, selectFields, filters, null, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.query(entityName, selectFields, filters, orderBy, -1);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return DataStore.queryDataSet(entityName, selectFields, filters, null, -1);
    }

    /** Rows start..start+limit (limit 0: all). */
    public DataSet queryMultiEntityDataSet(String selectFields, QFilter[] filters, String orderBy, boolean distinct, int start, int limit) {
        // The distinct flag is ignored here, so duplicate rows stay; the platform removes them
        // when distinct is true.
        DynamicObjectCollection c = DataStore.query(entityName, selectFields, filters, orderBy, -1);
        int end = limit <= 0 ? c.size() : Math.min(c.size(), start + limit);
        return DataSet.of(c.subList(Math.min(start, c.size()), end));
    }

    public Object save(DynamicObject obj) {
        return DataStore.save(obj);
    }
}
