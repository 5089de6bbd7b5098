package kd.hr.hies.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.form.IFormView;
import kd.hr.hies.common.constant.TemplateConfConst;

/**
 * 通用方法
 */
public class MethodUtil {

    private static final Pattern FORMULA_FIELD = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

    /**
     * The number ("number") and name ("name") property of a base entity.
     */
    public static Map<String, Object> getBdMainProp(String baseEntityId) {
        Map<String, Object> map = new HashMap<>(2);
        MainEntityType type = EntityMetadataCache.getDataEntityType(baseEntityId);
        boolean isBd = type instanceof BasedataEntityType;
        map.put("name", isBd ? ((BasedataEntityType) type).getNameProperty() : "name");
        map.put("number", isBd ? ((BasedataEntityType) type).getNumberProperty() : "number");
        return map;
    }

    /**
     * The name and number property of a person query entity: those of its person reference when it
     * has one, else its own.
     */
    public static Map<String, Object> getHRPersonMainProp(String baseEntityId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(baseEntityId);
        IDataEntityProperty person = type.getProperty("person");
        if (person instanceof BasedataProp) {
            Map<String, Object> bdMainProp = getBdMainProp(((BasedataProp) person).getBaseEntityId());
            Map<String, Object> map = new HashMap<>(2);
            map.put("name", "person." + bdMainProp.get("name"));
            map.put("number", "person." + bdMainProp.get("number"));
            return map;
        }
        return getBdMainProp(baseEntityId);
    }

    /**
     * The fields of the entity that the formula defaults of the template (parent page rows of the
     * entity whose default carries the dynamic flag) name, as field or entry.field outside quoted text.
     */
    public static Set<String> getFormulaRelFieldNumbers(String entityNumber, IFormView view) {
        Set<String> fieldNumbers = new HashSet<>(16);
        IFormView tplView = view.getParentView() == null ? view : view.getParentView();
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
        for (DynamicObject row : tplView.getModel().getEntryEntity(TemplateConfConst.TPL_TREE_ENTRY_ENTITY)) {
            String defVal = row.getString(TemplateConfConst.FIELD_DEFVALPROP);
            if (!entityNumber.equals(row.getString(TemplateConfConst.FIELD_CHILD_ENTITY_ID))
                    || defVal == null || !defVal.contains(TemplateConfConst.DEFVAL_FLAG)) {
                continue;
            }
            Matcher matcher = FORMULA_FIELD.matcher(defVal.replace(TemplateConfConst.DEFVAL_FLAG, "").replaceAll("\"[^\"]*\"", ""));
            while (matcher.find()) {
                for (String part : matcher.group().split("\\.")) {
                    if (allFields.containsKey(part)) {
                        fieldNumbers.add(part);
                    }
                }
            }
        }
        return fieldNumbers;
    }

    /**
     * Item-class field → its type field.
     */
    public static Map<String, String> itemClassPropMapTypes(String entityNumber) {
        Map<String, String> map = new LinkedHashMap<>(4);
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().values()) {
            if (property instanceof ItemClassProp) {
                map.put(property.getName(), ((ItemClassProp) property).getTypePropName());
            }
        }
        return map;
    }

    /**
     * Type field → the item-class fields that use it.
     */
    public static Map<String, Set<String>> itemClassTypePropMapProps(String entityNumber) {
        Map<String, Set<String>> map = new LinkedHashMap<>(4);
        itemClassPropMapTypes(entityNumber).forEach((prop, type) -> map.computeIfAbsent(type, k -> new HashSet<>(4)).add(prop));
        return map;
    }
}
