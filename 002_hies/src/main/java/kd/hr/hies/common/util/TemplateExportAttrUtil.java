/*
 * Lists and labels the properties of the base entity that a base data field refers to, for
 * choosing what an export column shows. Both public methods resolve the field through
 * getBaseEntityType, which yields the referenced entity's metadata or null. Both fall back without
 * error when it is null.
 */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;

/**
 * 模板引出属性工具
 */
public class TemplateExportAttrUtil {

    /**
     * The properties of the referenced base entity that an export column of the field may show:
     * the base entity's own plain fields (no references), as value = property name.
     */
    public static List<ComboItem> getRefProps(String entityNumber, String fieldNumber, IFormView parentView) {
        List<ComboItem> items = new ArrayList<>();
        // Null when the field is missing or is neither single nor multi base data; the returned
        // list is then empty.
        MainEntityType baseType = getBaseEntityType(entityNumber, fieldNumber);
        if (baseType == null) {
            return items;
        }
        for (IDataEntityProperty property : baseType.getFields().values()) {
            // Reference properties are left out, so nested base data are not offered.
            if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)) {
                items.add(new ComboItem(property.getDisplayName(), property.getName()));
            }
        }
        return items;
    }

    /**
     * The display names of the given base entity properties of the field in the row, joined by ",".
     */
    public static String getExportPropsDisplayName(String entityNumber, IFormView view, List<String> props, int row) {
        // The field comes from the "fieldnumber" value of the given row in the view's model.
        String fieldNumber = (String) view.getModel().getValue("fieldnumber", row);
        MainEntityType baseType = getBaseEntityType(entityNumber, fieldNumber);
        return props.stream().map(prop -> {
            IDataEntityProperty property = baseType == null ? null : baseType.getProperty(prop);
            // A name the base entity lacks, or one without a display name, is kept as given; for
            // example props [number, x] where only number exists gives "<number's display
            // name>,x".
            return property == null || property.getDisplayName() == null ? prop : property.getDisplayName().getLocaleValue();
        }).collect(Collectors.joining(","));
    }

    private static MainEntityType getBaseEntityType(String entityNumber, String fieldNumber) {
        // A missing field name gives null, which passes neither instanceof test, so the result is
        // null.
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().get(fieldNumber);
        String baseEntityId = null;
        if (property instanceof BasedataProp) {
            baseEntityId = ((BasedataProp) property).getBaseEntityId();
        } else if (property instanceof MulBasedataProp) {
            baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
        }
        return baseEntityId == null ? null : EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
