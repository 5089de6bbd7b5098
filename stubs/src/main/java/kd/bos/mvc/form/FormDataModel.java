// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The data model of a form: one data entity of the form's entity type, its entries as row lists,
 * a current row per entry. setValue fires propertyChanged (outside beginInit/endInit) on a changed value only.
 */
public class FormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private final Consumer<PropertyChangedArgs> listener;

    public FormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
    }

    @Override public MainEntityType getDataEntityType() { return type; }
    @Override public void createNewData() { dataEntity = (DynamicObject) type.createInstance(); }
    /** Takes a data entity read from the store. */
    public void loadData(DynamicObject obj) { dataEntity = obj; }
    @Override public DynamicObject getDataEntity() { return dataEntity; }
    @Override public DynamicObject getDataEntity(boolean includeEntry) { return dataEntity; }
    @Override public void beginInit() { initDepth++; }
    @Override public void endInit() { if (initDepth > 0) initDepth--; }

    /** The entry key of a field, or null for a field of the head. */
    public String entryOf(String field) {
        if (type.getProperty(field) != null || type.getAllEntities() == null) return null;
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            if (!e.getKey().equals(type.getName()) && e.getValue().getProperty(field) != null) return e.getKey();
        }
        return null;
    }

    private DynamicObjectType entryType(String entryKey) {
        EntityType t = type.getAllEntities() == null ? null : type.getAllEntities().get(entryKey);
        return t != null ? t : getEntryEntity(entryKey).getDynamicObjectType();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        if (rows == null) {
            rows = new DynamicObjectCollection();
            dataEntity.set(entryKey, rows);
        }
        return rows;
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int end = Math.min(rows.size(), start + count);
        return rows.subList(Math.min(start, end), end).toArray(new DynamicObject[0]);
    }

    /** The row of an entry (a DynamicObject). */
    public DynamicObject getEntryEntity(String entryKey, int row) { return getEntryRowEntity(entryKey, row); }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }

    private DynamicObject owner(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) return dataEntity;
        return getEntryRowEntity(entry, row < 0 ? getEntryCurrentRowIndex(entry) : row);
    }

    @Override public Object getValue(String name) { return getValue(name, -1); }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject o = owner(name, row);
        return o == null ? null : o.get(name);
    }

    @Override public void setValue(String name, Object value) { setValue(name, value, -1); }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        int r = entry == null ? -1 : (row < 0 ? getEntryCurrentRowIndex(entry) : row);
        DynamicObject o = entry == null ? dataEntity : getEntryRowEntity(entry, r);
        if (o == null) return;
        IDataEntityProperty prop = (entry == null ? type : entryType(entry)).getProperty(name);
        Object newValue = convert(prop, value);
        Object oldValue = o.get(name);
        o.set(name, newValue);
        if (prop instanceof BasedataProp && o.containsProperty(name + "_id")) {
            o.set(name + "_id", newValue == null ? null : ((DynamicObject) newValue).getPkValue());
        }
        if (initDepth == 0 && prop != null && !same(oldValue, newValue)) {
            listener.accept(new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(Math.max(r, 0), o, oldValue, newValue)}));
        }
    }

    /** A base data value given by primary key (or number) is read from the store, as the host does. */
    private static Object convert(IDataEntityProperty prop, Object value) {
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            if (value.toString().isEmpty()) return null;
            return BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) prop).getBaseEntityId());
        }
        if (prop instanceof MulBasedataProp && value instanceof Object[]) {
            // ids given to a multi base data field become its rows, each holding the referenced record
            MulBasedataProp mul = (MulBasedataProp) prop;
            DynamicObjectCollection rows = new DynamicObjectCollection(mul.getDynamicCollectionItemPropertyType(), null);
            for (Object id : (Object[]) value) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", BusinessDataServiceHelper.loadSingle(id, mul.getBaseEntityId()));
                row.set("fbasedataid_id", id);
            }
            return rows;
        }
        if (prop instanceof kd.bos.entity.property.MuliLangTextProp && value instanceof String) {
            // a text given to a multi-language field is its value in the current language
            kd.bos.dataentity.entity.OrmLocaleValue text = new kd.bos.dataentity.entity.OrmLocaleValue();
            text.setLocaleValue((String) value);
            return text;
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        if ((a == null || "".equals(a)) && (b == null || "".equals(b))) return true;
        return Objects.equals(a, b) || (a != null && b != null && a.toString().equals(b.toString()) && !(a instanceof DynamicObject));
    }

    @Override public int createNewEntryRow(String entryKey) { return createNewEntryRow(entryKey, -1, null); }
    @Override public int createNewEntryRow(String entryKey, DynamicObject row) { return createNewEntryRow(entryKey, -1, row); }

    /** Adds a row at index (clamped to the row count; -1 appends) and makes it the current row. */
    @Override
    public int createNewEntryRow(String entryKey, int index, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject obj = row != null ? row : new DynamicObject(entryType(entryKey));
        int at = index < 0 || index > rows.size() ? rows.size() : index;
        rows.add(at, obj);
        currentRows.put(entryKey, at);
        return at;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) rows.remove(row);
        if (getEntryCurrentRowIndex(entryKey) >= rows.size()) currentRows.put(entryKey, rows.size() - 1);
    }

    @Override public void deleteEntryData(String entryKey) { getEntryEntity(entryKey).clear(); currentRows.remove(entryKey); }
    @Override public int getEntryCurrentRowIndex(String entryKey) { return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1); }
    @Override public void setEntryCurrentRowIndex(String entryKey, int row) { currentRows.put(entryKey, row); }
    /**
     * includeEntry is ignored in this stub, and both getDataEntity overloads return the same
     * object, which already holds every entry row.
     */
    @Override public void updateEntryCache(DynamicObjectCollection rows) { }
}
