// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.metadata.dao;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.*;

/**
 * The one metadata loader: reads classpath metadata/<number>.json (or a JSON registered at run time)
 * and builds the entity type with its properties.
 */
public class MetadataDao {
    private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Class<?>> PROPS = new HashMap<>();
    static {
        Object[][] t = {{"text", TextProp.class}, {"varchar", VarcharProp.class}, {"largetext", LargeTextProp.class},
            {"multilang", MuliLangTextProp.class}, {"integer", IntegerProp.class}, {"long", LongProp.class},
            {"bigint", BigIntProp.class}, {"decimal", DecimalProp.class}, {"boolean", BooleanProp.class},
            {"date", DateProp.class}, {"datetime", DateTimeProp.class}, {"createdate", CreateDateProp.class},
            {"time", TimeProp.class}, {"combo", ComboProp.class}, {"mulcombo", MulComboProp.class},
            {"basedata", BasedataProp.class}, {"person", kd.bos.ext.hr.metadata.prop.QueryProp.class}, {"mulbasedata", MulBasedataProp.class},
            {"org", OrgProp.class}, {"admindivision", AdminDivisionProp.class}, {"itemclass", ItemClassProp.class},
            {"itemclasstype", ItemClassTypeProp.class}, {"flex", FlexProp.class}};
        for (Object[] r : t) {
            PROPS.put((String) r[0], (Class<?>) r[1]);
        }
    }

    /** Registers (or replaces) the metadata of one entity or form, in the metadata file format. */
    public static void register(JSONObject meta) {
        String number = meta.getString("number");
        JSONS.put(number, meta);
        TYPES.remove(number);
    }

    /** The metadata JSON of a number, or null when there is none. */
    public static JSONObject getMeta(String number) {
        return JSONS.computeIfAbsent(number, n -> {
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + n + ".json")) {
                return in == null ? null : JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    public static boolean exists(String number) {
        return number != null && getMeta(number) != null;
    }

    public static MainEntityType getEntityType(String number) {
        MainEntityType t = TYPES.get(number);
        if (t == null) {
            JSONObject meta = getMeta(number);
            if (meta == null) {
                throw new IllegalArgumentException("no metadata for " + number);
            }
            t = build(meta);
            TYPES.put(number, t);
        }
        return t;
    }

    /**
     * Returns the number unchanged as the id and ignores the category, unlike the host, which
     * looks the metadata id up in its stored metadata for that number and category.
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** A form's metadata: built by kd.bos.metadata.form.FormMetadata.of(JSONObject) when that class exists, else the JSON. */
    public static Object readMeta(String id, MetaCategory category) {
        JSONObject meta = getMeta(id);
        try {
            Class<?> c = Class.forName("kd.bos.metadata.form.FormMetadata");
            return c.getMethod("of", JSONObject.class).invoke(null, meta);
        } catch (ReflectiveOperationException e) {
            return meta;
        }
    }

    private static MainEntityType build(JSONObject meta) {
        String kind = meta.getString("entityType");
        MainEntityType t = "query".equals(kind) ? new QueryEntityType() : "bill".equals(kind) ? new MainEntityType() : new BasedataEntityType();
        t.setName(meta.getString("number"));
        t.setDisplayName(new LocaleString(meta.getString("name")));
        t.setAppId(meta.getString("appId"));
        t.setMainOrg(meta.getString("mainOrg"));
        if (t instanceof QueryEntityType) {
            ((QueryEntityType) t).init(meta);
            return t;
        }
        fill(t, meta);
        return t;
    }

    private static void fill(EntityType t, JSONObject meta) {
        t.setPrimaryKey(t.addProperty(new PKFieldProp()));
        if (t instanceof EntryType) {
            t.addProperty(new DynamicSimpleProperty("seq", Integer.class));
        }
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                addField(t, key, fields.getJSONObject(key));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject e = entries.getJSONObject(key);
                String kind = e.getString("type");
                EntryType et = "tree".equals(kind) ? new TreeEntryType(key) : "sub".equals(kind) ? new SubEntryType(key) : new EntryType(key);
                et.setDisplayName(new LocaleString(e.getString("name")));
                // Every entry has its table alias: the metadata's "alias", else one made from the entry key.
                et.setAlias(e.getString("alias") != null ? e.getString("alias") : "t_" + key);
                et.setParent(t);
                et.setAppId(t.getAppId());
                fill(et, e);
                EntryProp p = new EntryProp();
                p.setName(key);
                p.setDisplayName(et.getDisplayName());
                p.setItemType(et);
                t.addProperty(p);
            }
        }
    }

    private static void addField(EntityType t, String key, JSONObject f) {
        Class<?> c = PROPS.getOrDefault(f.getString("type"), TextProp.class);
        DynamicProperty p;
        try {
            p = (DynamicProperty) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        p.setName(key);
        p.setDisplayName(new LocaleString(f.getString("name") == null ? key : f.getString("name")));
        if (p instanceof FieldProp) {
            ((FieldProp) p).setMustInput(f.getBooleanValue("mustInput"));
            ((FieldProp) p).setDefValue(f.get("defValue"));
        }
        if (p instanceof DecimalProp && f.containsKey("scale")) {
            ((DecimalProp) p).setScale(f.getIntValue("scale"));
        }
        if (p instanceof ComboProp) {
            List<ValueMapItem> items = new ArrayList<>();
            Object raw = f.get("items");
            if (raw instanceof JSONArray) {
                for (Object o : (JSONArray) raw) {
                    JSONObject i = (JSONObject) o;
                    items.add(new ValueMapItem("", i.getString("value"), new LocaleString(i.getString("name"))));
                }
            } else if (raw instanceof JSONObject) {
                ((JSONObject) raw).forEach((k, v) -> items.add(new ValueMapItem("", k, new LocaleString(String.valueOf(v)))));
            }
            ((ComboProp) p).setComboItems(items);
        }
        if (p instanceof ItemClassProp) {
            ((ItemClassProp) p).setTypePropName(f.getString("typeField"));
        }
        if (p instanceof ItemClassTypeProp && f.containsKey("baseEntities")) {
            List<String> ids = f.getJSONArray("baseEntities").toJavaList(String.class);
            ((ItemClassTypeProp) p).setBaseEntityIds(ids);
            List<ValueMapItem> items = new ArrayList<>();
            for (String id : ids) {
                JSONObject m = getMeta(id);
                items.add(new ValueMapItem("", id, new LocaleString(m == null ? id : m.getString("name"))));
            }
            ((ComboProp) p).setComboItems(items);
        }
        if (p instanceof BasedataProp) {
            ((BasedataProp) p).setBaseEntityId(f.getString("baseEntity"));
            if (f.containsKey("displayProp")) {
                ((BasedataProp) p).setDisplayProp(f.getString("displayProp"));
            }
        }
        if (p instanceof MulBasedataProp) {
            MulBasedataProp m = (MulBasedataProp) p;
            m.setBaseEntityId(f.getString("baseEntity"));
            m.setMustInput(f.getBooleanValue("mustInput"));
            EntityType item = new EntityType(t.getName() + "." + key);
            item.setPrimaryKey(item.addProperty(new PKFieldProp()));
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setBaseEntityId(m.getBaseEntityId());
            item.addProperty(ref);
            item.addProperty(new DynamicSimpleProperty("fbasedataid_id", Long.class));
            m.setItemType(item);
        }
        t.addProperty(p);
        if (p instanceof BasedataProp) {
            t.addProperty(new DynamicSimpleProperty(key + "_id", Long.class));
        }
    }
}
