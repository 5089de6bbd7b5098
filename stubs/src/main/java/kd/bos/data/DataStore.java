// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory data store: one table a entity number. Records are kept with references as ids and
 * handed out as copies whose references are the referenced records.
 */
public class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, e -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /**
     * Loads a data file: {"metadata": [entity metadata, ...], "records": {"entity": [records], ...}}.
     * Metadata is registered first, then records are put in the order given.
     */
    public static void load(JSONObject data) {
        JSONArray metas = data.getJSONArray("metadata");
        if (metas != null) {
            for (Object m : metas) {
                kd.bos.metadata.dao.MetadataDao.register((JSONObject) m);
            }
        }
        JSONObject records = data.getJSONObject("records");
        if (records != null) {
            for (String entity : records.keySet()) {
                put(entity, records.get(entity));
            }
        }
    }

    /** Loads a data file (see load) read from a path, keeping the order of fields and entities as written. */
    public static void loadFile(String path) {
        try {
            String text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), java.nio.charset.StandardCharsets.UTF_8);
            load(JSON.parseObject(text, com.alibaba.fastjson.parser.Feature.OrderedField));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Puts records given as JSON (an object or an array of objects) into the entity's table. */
    public static List<DynamicObject> put(String entity, Object json) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JSONArray arr = json instanceof JSONArray ? (JSONArray) json : new JSONArray();
        if (json instanceof JSONObject) {
            arr.add(json);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Object o : arr) {
            out.add(save(fromJson(type, (JSONObject) o)));
        }
        return out;
    }

    /** The records of an entity, references read through. */
    public static List<DynamicObject> list(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject d : snapshot(entity)) {
            out.add(resolve(d, 2));
        }
        return out;
    }

    /** The records of an entity as JSON, references as ids (for printing). */
    public static JSONArray toJson(String entity) {
        return (JSONArray) JSON.toJSON(toPlain(snapshot(entity)));
    }

    private static Object toPlain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            DynamicObject d = (DynamicObject) v;
            for (String n : d.names()) {
                if (!n.endsWith("_id") || !d.names().contains(n.substring(0, n.length() - 3))) {
                    m.put(n, toPlain(d.get(n)));
                }
            }
            return m;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) {
                l.add(toPlain(o));
            }
            return l;
        }
        return v;
    }

    private static List<DynamicObject> snapshot(String entity) {
        Map<Object, DynamicObject> t = table(entity);
        synchronized (t) {
            return new ArrayList<>(t.values());
        }
    }

    public static DynamicObject fromJson(DynamicObjectType type, JSONObject j) {
        DynamicObject d = new DynamicObject(type);
        for (String k : j.keySet()) {
            IDataEntityProperty p = type.getProperty(k);
            Object v = j.get(k);
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection c = (DynamicObjectCollection) d.get(k);
                for (Object id : v instanceof JSONArray ? (JSONArray) v : new JSONArray()) {
                    c.addNew().set("fbasedataid", refId(((MulBasedataProp) p).getBaseEntityId(), id));
                }
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection c = (DynamicObjectCollection) d.get(k);
                int seq = 1;
                for (Object row : (JSONArray) v) {
                    DynamicObject r = fromJson(c.getDynamicObjectType(), (JSONObject) row);
                    if (r.containsProperty("seq") && r.get("seq") == null) {
                        r.set("seq", seq);
                    }
                    seq++;
                    c.add(r);
                }
            } else if (p instanceof BasedataProp) {
                String base = p instanceof ItemClassProp ? j.getString(((ItemClassProp) p).getTypePropName()) : ((BasedataProp) p).getBaseEntityId();
                d.set(k, refId(base, v));
            } else if (p instanceof MuliLangTextProp) {
                OrmLocaleValue l = new OrmLocaleValue();
                if (v instanceof JSONObject) {
                    ((JSONObject) v).forEach((a, b) -> l.put(a, String.valueOf(b)));
                } else if (v != null) {
                    l.setLocaleValue(v.toString());
                }
                d.set(k, l);
            } else if (p instanceof DateProp && v != null) {
                d.set(k, v instanceof Number ? new Date(((Number) v).longValue()) : JSON.parseObject("\"" + v + "\"", Date.class));
            } else if (p instanceof DecimalProp && v != null) {
                d.set(k, new BigDecimal(v.toString()));
            } else if ((p instanceof LongProp || "id".equals(k)) && v != null && v.toString().matches("-?\\d+")) {
                d.set(k, Long.valueOf(v.toString()));
            } else if (p instanceof IntegerProp && v != null) {
                d.set(k, Integer.valueOf(v.toString()));
            } else {
                d.set(k, v instanceof JSONObject || v instanceof JSONArray ? v.toString() : v);
            }
        }
        return d;
    }

    /** A reference given as an id, as {"id":..}, or as the number of the referenced record. */
    private static Object refId(String baseEntity, Object v) {
        if (v instanceof JSONObject) {
            v = ((JSONObject) v).get("id");
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v == null || v instanceof Number) {
            return v == null ? null : ((Number) v).longValue();
        }
        String s = v.toString();
        if (s.matches("-?\\d+")) {
            return Long.valueOf(s);
        }
        if (baseEntity != null) {
            for (DynamicObject r : snapshot(baseEntity)) {
                if (s.equals(r.getString("number"))) {
                    return r.getPkValue();
                }
            }
        }
        return s;
    }

    /** Saves a copy of the object (references as ids); gives ids to new records and rows. */
    public static DynamicObject save(DynamicObject obj) {
        DynamicObject n = normalize(obj);
        obj.set("id", n.getPkValue());
        obj.getDataEntityState().setFromDatabase(true);
        table(obj.getDynamicObjectType().getName()).put(n.getPkValue(), n);
        return obj;
    }

    public static boolean delete(String entity, Object pk) {
        return table(entity).remove(pk instanceof Number ? ((Number) pk).longValue() : pk) != null;
    }

    private static DynamicObject normalize(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        DynamicObject n = new DynamicObject(type);
        Object id = obj.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0)) {
            id = newId();
            obj.set("id", id);
        }
        for (String k : obj.names()) {
            Object v = obj.get(k);
            IDataEntityProperty p = type.getProperty(k);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), n);
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    if (r.containsProperty("seq") && r.get("seq") == null) {
                        r.set("seq", c.size() + 1);
                    }
                    c.add(normalize(r));
                }
                v = c;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            n.set(k, v);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof BasedataProp && type.getProperty(p.getName() + "_id") != null) {
                if (n.get(p.getName()) == null) {
                    n.set(p.getName(), n.get(p.getName() + "_id"));
                }
                n.set(p.getName() + "_id", n.get(p.getName()));
            }
        }
        n.set("id", id instanceof Number ? ((Number) id).longValue() : id);
        n.getDataEntityState().setFromDatabase(true);
        return n;
    }

    /** A copy whose references are the referenced records, read to the given depth. */
    public static DynamicObject resolve(DynamicObject stored, int depth) {
        DynamicObjectType type = stored.getDynamicObjectType();
        DynamicObject d = new DynamicObject(type);
        for (String k : stored.names()) {
            Object v = stored.get(k);
            IDataEntityProperty p = type == null ? null : type.getProperty(k);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), d);
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    c.add(resolve(r, depth));
                }
                v = c;
            } else if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                String base = p instanceof ItemClassProp ? stored.getString(((ItemClassProp) p).getTypePropName()) : ((BasedataProp) p).getBaseEntityId();
                v = ref(base, v, depth);
            }
            d.set(k, v);
        }
        d.getDataEntityState().setFromDatabase(true);
        d.getDataEntityState().setBizChanged(false);
        return d;
    }

    private static DynamicObject ref(String base, Object id, int depth) {
        DynamicObject r = null;
        if (id instanceof Number) {
            id = ((Number) id).longValue();
        }
        if (base != null && depth > 0) {
            DynamicObject s = table(base).get(id);
            if (s == null && id instanceof String) {
                Object pk = refId(base, id);
                s = pk instanceof String ? null : table(base).get(pk);
            }
            if (s != null) {
                return resolve(s, depth - 1);
            }
        }
        if (base != null && EntityMetadataCache.exists(base)) {
            r = new DynamicObject(EntityMetadataCache.getDataEntityType(base));
        } else {
            r = new DynamicObject();
        }
        r.set("id", id);
        return r;
    }

    public static DynamicObject get(String entity, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            pk = Long.valueOf((String) pk);
        } else if (pk instanceof Number) {
            pk = ((Number) pk).longValue();
        }
        DynamicObject s = table(entity).get(pk);
        return s == null ? null : resolve(s, 2);
    }

    /** The records that pass the filters, in the order given ("a desc, b"), at most top (-1: all). */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject d : list(entity)) {
            if (QFilter.matchAll(filters, d)) {
                out.add(d);
            }
        }
        sort(out, orderBy);
        return top >= 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    public static <T extends DynamicObject> void sort(List<T> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> c = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            if (p[0].isEmpty()) {
                continue;
            }
            Comparator<DynamicObject> one = (a, b) -> QFilter.cmp(a.get(p[0]), b.get(p[0]));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                one = one.reversed();
            }
            c = c == null ? one : c.thenComparing(one);
        }
        if (c != null) {
            rows.sort(c);
        }
    }

    /**
     * A query: select "a, b.c as x, entry.f" gives flat rows keyed by alias or path; a path through an
     * entry gives one row per entry row.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = find(entity, filters, orderBy, -1);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> cols = parseSelect(selectFields, type);
        String entry = null;
        for (String[] c : cols) {
            IDataEntityProperty p = type.getProperty(c[0].split("\\.")[0]);
            if (p instanceof EntryProp && c[0].contains(".")) {
                entry = p.getName();
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] c : cols) {
            rowType.registerProperty(c[1], Object.class, null, false);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (DynamicObject d : rows) {
            List<DynamicObject> expanded = new ArrayList<>();
            if (entry == null) {
                expanded.add(d);
            } else {
                for (DynamicObject r : d.getDynamicObjectCollection(entry)) {
                    DynamicObject x = new DynamicObject(d.getDynamicObjectType());
                    for (String n : d.names()) {
                        x.set(n, d.get(n));
                    }
                    DynamicObjectCollection one = new DynamicObjectCollection(r.getDynamicObjectType(), x);
                    one.add(r);
                    x.set(entry, one);
                    if (QFilter.matchAll(filters, x)) {
                        expanded.add(x);
                    }
                }
            }
            for (DynamicObject x : expanded) {
                DynamicObject row = new DynamicObject(rowType);
                for (String[] c : cols) {
                    Object v = x.get(c[0]);
                    if (v instanceof DynamicObject && !c[0].contains(".")) {
                        v = ((DynamicObject) v).getPkValue();
                    }
                    row.set(c[1], v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v);
                }
                out.add(row);
                if (top >= 0 && out.size() >= top) {
                    return out;
                }
            }
        }
        return out;
    }

    /** Columns [path, alias]; "*" or an empty list gives all fields of the main entity. */
    static List<String[]> parseSelect(String selectFields, MainEntityType type) {
        List<String[]> cols = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    cols.add(new String[] {p.getName(), p.getName()});
                }
            }
            return cols;
        }
        for (String s : selectFields.split(",")) {
            String[] p = s.trim().split("\\s+(?i)as\\s+");
            if (!p[0].isEmpty()) {
                cols.add(new String[] {p[0].trim(), p.length > 1 ? p[1].trim() : p[0].trim()});
            }
        }
        return cols;
    }

    public static DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return DataSet.of(query(entity, selectFields, filters, orderBy, top));
    }
}
