// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.business.service.labelandreport;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;

/** Builds the field tree of an entity from its metadata. */
public class FieldDefineService {
    /** Root node of the entity; head fields below it, then (when withEntry) one node per entry with its fields. */
    public FieldTreeNode getEntityFiledBo(String entityNumber, String alias, boolean withEntry, Object option) {
        // This stub ignores alias and option, and builds each field number from the entity or
        // entry key alone.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        FieldTreeNode root = node(entityNumber, type.getDisplayName(), null, null);
        addFields(root, type, null);
        if (withEntry && type.getAllEntities() != null) {
            for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
                if (e.getKey().equals(type.getName())) continue;
                FieldTreeNode entry = node(e.getKey(), e.getValue().getDisplayName(), null, null);
                entry.setEntryField(Boolean.TRUE);
                addFields(entry, e.getValue(), e.getKey());
                root.getChildren().add(entry);
            }
        }
        return root;
    }

    private static void addFields(FieldTreeNode parent, EntityType type, String entry) {
        for (IDataEntityProperty p : type.getFields().values()) {
            String number = entry == null ? p.getName() : entry + "." + p.getName();
            FieldTreeNode n = node(number, p.getDisplayName(), valueType(p), p instanceof IBasedataField ? ((IBasedataField) p).getBaseEntityId() : null);
            n.setEntryField(entry != null);
            parent.getChildren().add(n);
        }
    }

    private static FieldTreeNode node(String number, Object name, String valueType, String baseDataNum) {
        FieldTreeNode n = new FieldTreeNode();
        n.setNumber(number);
        n.setFieldAlias(number);
        n.setName(name);
        n.setValueType(valueType);
        n.setBaseDataNum(baseDataNum);
        return n;
    }

    private static String valueType(IDataEntityProperty p) {
        String c = p.getClass().getSimpleName();
        DataTypeEnum t = c.equals("IntegerProp") ? DataTypeEnum.INTEGER
            : c.equals("LongProp") || c.equals("BigIntProp") || p instanceof IBasedataField ? DataTypeEnum.LONG
            : c.equals("DecimalProp") ? DataTypeEnum.BIGDECIMAL
            : c.equals("BooleanProp") ? DataTypeEnum.BOOLEAN
            : c.contains("Date") || c.equals("TimeProp") ? DataTypeEnum.DATETIME
            : c.equals("MuliLangTextProp") ? DataTypeEnum.LOCALESTRING : DataTypeEnum.STRING;
        return t.getDataTypeKey();
    }
}
