/*
 * Builds template field lists and base data format defaults from entity metadata.
 * filterEntityItems walks each entity returned by getAllEntities (the main entity and its
 * entries). For each one it reads the field JSON once through getFieldsMeta to decide
 * importability, and wraps every field as a Field item keyed by its name. isPropertyImport then
 * checks a property against such a list by name alone. The import and export F7 config methods
 * share getF7BdFormatConfig and differ only in the default "val" string.
 */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.hr.hies.common.constant.BaseInfoFormatConstant;

/**
 * 模板实体字段工具
 */
public class TemplateEntityFieldUtil {

    /**
     * Only needed to reach isPropertyImport, the one instance method; the class holds no state.
     */
    public static TemplateEntityFieldUtil newInstance() {
        return new TemplateEntityFieldUtil();
    }

    /**
     * The field items of the entity and its entries; for an import, only the importable ones
     * (a field marked "importable": false in the entity's metadata is not).
     */
    public static List<EntityItem<?>> filterEntityItems(MainEntityType mainEntityType, boolean isImport) {
        List<EntityItem<?>> items = new ArrayList<>();
        for (EntityType entityType : mainEntityType.getAllEntities().values()) {
            // Read once per entity, not per field; null when no metadata is found, and then every
            // field of that entity counts as importable.
            JSONObject meta = getFieldsMeta(mainEntityType.getName(), entityType.getName());
            for (IDataEntityProperty property : entityType.getFields().values()) {
                JSONObject fieldMeta = meta == null ? null : meta.getJSONObject(property.getName());
                Field<?> field = new Field<>();
                field.setId(property.getName());
                field.setKey(property.getName());
                field.setMustInput(isMustInputField(property));
                // No metadata, no "importable" key, or "importable": true all give true; only an
                // explicit false gives false.
                field.getFeatures().setImportable(fieldMeta == null || !Boolean.FALSE.equals(fieldMeta.getBoolean("importable")));
                // For an export (isImport false) every field is kept, and fields of different
                // entities that share a name are all added.
                if (!isImport || field.getFeatures().isImportable()) {
                    items.add(field);
                }
            }
        }
        return items;
    }

    private static JSONObject getFieldsMeta(String mainEntityNumber, String entityNumber) {
        JSONObject meta = MetadataDao.getMeta(mainEntityNumber);
        if (meta == null) {
            return null;
        }
        // An entry's fields sit under the main entity's JSON at "entries", then the entry number,
        // then "fields"; for example main "m" and entry "e" read m.entries.e.fields, while the
        // main entity reads its own "fields" directly.
        if (!mainEntityNumber.equals(entityNumber)) {
            JSONObject entries = meta.getJSONObject("entries");
            meta = entries == null ? null : entries.getJSONObject(entityNumber);
        }
        return meta == null ? null : meta.getJSONObject("fields");
    }

    public boolean isPropertyImport(List<EntityItem<?>> items, IDataEntityProperty property) {
        // Compares by name only, so a name used in both the main entity and an entry matches
        // either item.
        return items.stream().anyMatch(item -> property.getName().equals(item.getKey()));
    }

    public static boolean isMustInputField(IDataEntityProperty property) {
        // Any property that is not a FieldProp is never must-input.
        return property instanceof FieldProp && ((FieldProp) property).isMustInput();
    }

    /**
     * Base data fields of the entity → their default import attribute ("val": by number) and
     * whether the user may change it ("canEdit").
     */
    public static Map<String, Map<String, Object>> getImportF7BdFormatConfig(String entityNumber) {
        return getF7BdFormatConfig(entityNumber, BaseInfoFormatConstant.NUMBER);
    }

    /**
     * Base data fields of the entity → their default export properties ("val", comma list).
     */
    public static Map<String, Map<String, Object>> getExportF7BdFormatConfig(String entityNumber) {
        return getF7BdFormatConfig(entityNumber, BaseInfoFormatConstant.NUMBER + "," + BaseInfoFormatConstant.NAME);
    }

    private static Map<String, Map<String, Object>> getF7BdFormatConfig(String entityNumber, String val) {
        // Keyed by field name; a later field with the same name replaces the earlier entry.
        Map<String, Map<String, Object>> config = new HashMap<>(16);
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().values()) {
            // Single and multi base data fields get the same kind of entry, for example {"val":
            // NUMBER, "canEdit": true} on import.
            if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                Map<String, Object> item = new HashMap<>(2);
                item.put("val", val);
                item.put("canEdit", Boolean.TRUE);
                config.put(property.getName(), item);
            }
        }
        return config;
    }
}
