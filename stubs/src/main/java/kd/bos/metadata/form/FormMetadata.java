// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.form.control.FieldAp;

/** Design-time metadata of a form: its control metadata. */
public class FormMetadata {
    private String key;
    private final List<ControlAp<?>> items = new ArrayList<>();
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public List<ControlAp<?>> getItems() { return items; }

    /** Builds the control metadata from a metadata file: a FieldAp per field (parent = its entry), a ControlAp per control. */
    public static FormMetadata of(JSONObject meta) {
        FormMetadata fm = new FormMetadata();
        if (meta == null) return fm;
        fm.setKey(meta.getString("number"));
        addFields(fm, meta.getJSONObject("fields"), null);
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String e : entries.keySet()) addFields(fm, entries.getJSONObject(e).getJSONObject("fields"), e);
        }
        JSONObject controls = meta.getJSONObject("controls");
        if (controls != null) {
            for (String k : controls.keySet()) {
                ControlAp<?> ap = new ControlAp<>();
                ap.setKey(k);
                ap.setId(k);
                // Indexes run on from the field count, so every control comes after all head and
                // entry fields.
                ap.setIndex(fm.items.size());
                fm.items.add(ap);
            }
        }
        return fm;
    }

    private static void addFields(FormMetadata fm, JSONObject fields, String parent) {
        if (fields == null) return;
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            JSONObject f = (JSONObject) e.getValue();
            Field<?> field = newField(f.getString("type"));
            field.setKey(e.getKey());
            field.setId(e.getKey());
            // Only a stored true sets mustInput; a missing or false value leaves it false.
            field.setMustInput(Boolean.TRUE.equals(f.getBoolean("mustInput")));
            if (field instanceof BasedataField) ((BasedataField) field).setBaseEntityId(f.getString("baseEntity"));
            FieldAp ap = new FieldAp();
            ap.setKey(e.getKey());
            ap.setId(e.getKey());
            ap.setParentId(parent);
            ap.setIndex(fm.items.size());
            ap.setName(new LocaleString(f.getString("name") == null ? e.getKey() : f.getString("name")));
            ap.setField(field);
            fm.items.add(ap);
        }
    }

    private static Field<?> newField(String type) {
        // A missing type, or any type not listed below, gives a TextField.
        switch (type == null ? "text" : type) {
            case "integer": case "long": case "bigint": return new IntegerField();
            case "decimal": return new DecimalField();
            case "boolean": return new CheckBoxField();
            case "date": return new DateField();
            case "datetime": case "createdate": return new DateTimeField();
            case "time": return new TimeField();
            case "combo": return new ComboField();
            case "mulcombo": return new MulComboField();
            case "mulbasedata": return new MulBasedataField();
            case "basedata": case "org": case "person": case "admindivision": case "itemclass": case "itemclasstype": return new BasedataField();
            default: return new TextField();
        }
    }
}
