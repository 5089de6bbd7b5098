// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.list.JoinEntity;
import kd.bos.orm.query.QFilter;

/**
 * A query over a main entity joined with others: {"entityType":"query","mainEntity":"a",
 * "joins":[{"entity":"b","alias":"b","left":"id","right":"a_ref"}]}; a row holds the main values and
 * each joined record under its alias (left join, one row per combination).
 */
public class QueryEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;
    private String mainEntity;
    private final List<JoinEntity> joins = new ArrayList<>();
    private final java.util.Map<String, String[]> joinKeys = new java.util.HashMap<>();
    private final List<kd.bos.entity.mulentities.QuerySelectField> selectFields = new ArrayList<>();

    public void init(JSONObject meta) {
        mainEntity = meta.getString("mainEntity");
        MainEntityType main = EntityMetadataCache.getDataEntityType(mainEntity);
        for (IDataEntityProperty p : main.getProperties()) {
            properties.add(p);
        }
        primaryKeyName = "id";
        if (meta.getJSONArray("selectFields") != null) {
            for (Object o : meta.getJSONArray("selectFields")) {
                selectFields.add(new kd.bos.entity.mulentities.QuerySelectField(o.toString()));
            }
        }
        if (meta.getJSONArray("joins") != null) {
            for (Object o : meta.getJSONArray("joins")) {
                JSONObject j = (JSONObject) o;
                String alias = j.getString("alias") == null ? j.getString("entity") : j.getString("alias");
                joins.add(new JoinEntity(j.getString("entity"), alias));
                joinKeys.put(alias, new String[] {j.getString("left"), j.getString("right")});
            }
        }
    }

    public MainEntityType getMainEntityType() {
        return EntityMetadataCache.getDataEntityType(mainEntity);
    }

    /** The joined entities' types (a new list). */
    public List<MainEntityType> getAllJoinEntityType() {
        List<MainEntityType> l = new ArrayList<>();
        for (JoinEntity j : joins) {
            l.add(EntityMetadataCache.getDataEntityType(j.getEntityName()));
        }
        return l;
    }

    /** The selected fields by alias, such as "number" or "joinalias.number". */
    public List<kd.bos.entity.mulentities.QuerySelectField> getSelectFields() {
        return selectFields;
    }

    public String getMainEntityName() {
        return mainEntity;
    }

    public String getEntityAlias() {
        return mainEntity;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joins;
    }

    public DataSet getQueryDataSet(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject main : DataStore.list(mainEntity)) {
            List<DynamicObject> combos = new ArrayList<>();
            combos.add(main);
            for (JoinEntity j : joins) {
                List<DynamicObject> next = new ArrayList<>();
                String[] on = joinKeys.get(j.getAlias());
                for (DynamicObject c : combos) {
                    List<DynamicObject> hits = DataStore.find(j.getEntityName(), new QFilter[] {new QFilter(on[1], "=", c.get(on[0]))}, null, -1);
                    if (hits.isEmpty()) {
                        hits.add(null);
                    }
                    for (DynamicObject h : hits) {
                        DynamicObject x = new DynamicObject(main.getDynamicObjectType());
                        for (String n : c.names()) {
                            x.set(n, c.get(n));
                        }
                        x.set(j.getAlias(), h);
                        next.add(x);
                    }
                }
                combos = next;
            }
            for (DynamicObject c : combos) {
                if (QFilter.matchAll(filters, c)) {
                    rows.add(c);
                }
            }
        }
        DataStore.sort(rows, orderBy);
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (DynamicObject c : rows) {
            DynamicObject r = new DynamicObject();
            for (String f : selectFields.split(",")) {
                String[] p = f.trim().split("\\s+(?i)as\\s+");
                Object v = c.get(p[0]);
                r.set(p.length > 1 ? p[1] : p[0], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            out.add(r);
        }
        return DataSet.of(out);
    }
}
