// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.business.service.labelandreport;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;

/** The field tree of an entity for the function pages: header fields, entries with "entry.field" nodes, base data with .id/.number/.name. */
public class FieldDefineService {

    public FieldTreeNode getEntityFiledBo(String entityNumber, String alias, boolean withEntry, List<String> excludeFields) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        FieldTreeNode root = node(entityNumber, mainType.getDisplayName(), null, false);
        for (EntityType entityType : mainType.getAllEntities().values()) {
            boolean isEntry = entityType != mainType;
            if (isEntry && !withEntry) {
                continue;
            }
            FieldTreeNode parent = root;
            String prefix = "";
            if (isEntry) {
                parent = node(entityType.getName(), entityType.getDisplayName(), null, true);
                root.getChildren().add(parent);
                prefix = entityType.getName() + ".";
            }
            for (IDataEntityProperty p : entityType.getFields().values()) {
                if (excludeFields != null && excludeFields.contains(p.getName())) {
                    continue;
                }
                String number = prefix + p.getName();
                if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
                    String baseEntity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : ((MulBasedataProp) p).getBaseEntityId();
                    Class<?> idType = baseEntity == null ? Long.class : EntityMetadataCache.getDataEntityType(baseEntity).getPrimaryKey().getPropertyType();
                    FieldTreeNode bd = node(number, p.getDisplayName(), DataTypeEnum.keyOf(idType), isEntry);
                    bd.setBaseDataNum(baseEntity);
                    FieldTreeNode id = node(number + ".id", p.getDisplayName() + ".id", idType.getName(), isEntry);
                    FieldTreeNode num = node(number + ".number", p.getDisplayName() + ".number", DataTypeEnum.STRING.getDataTypeKey(), isEntry);
                    FieldTreeNode name = node(number + ".name", p.getDisplayName() + ".name", DataTypeEnum.LOCALESTRING.getDataTypeKey(), isEntry);
                    for (FieldTreeNode child : new FieldTreeNode[]{id, num, name}) {
                        child.setBaseDataNum(baseEntity);
                        bd.getChildren().add(child);
                    }
                    parent.getChildren().add(bd);
                } else {
                    parent.getChildren().add(node(number, p.getDisplayName(), DataTypeEnum.keyOf(p.getPropertyType()), isEntry));
                }
            }
        }
        return root;
    }

    private static FieldTreeNode node(String number, Object name, String valueType, boolean isEntry) {
        FieldTreeNode node = new FieldTreeNode();
        node.setNumber(number);
        node.setFieldAlias(number);
        node.setName(name);
        node.setValueType(valueType);
        node.setEntryField(isEntry);
        return node;
    }
}
