// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return DataStore.query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return DataStore.query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection c = DataStore.query(entity, selectFields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> out = new ArrayList<>();
        for (DynamicObject d : DataStore.find(entity, filters, orderBy, top)) {
            out.add(d.getPkValue());
        }
        return out;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.find(entity, filters, null, 1).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.queryDataSet(entity, selectFields, filters, orderBy, -1);
    }
}
