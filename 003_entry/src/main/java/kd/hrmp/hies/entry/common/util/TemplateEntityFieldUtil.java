/*
 * Keeps the template's field entry on the main form in step with one tab page per entity, whose
 * treeentryentity mirrors that entity's rows. addTreeEntryRow appends an entity row, an entry row
 * and field rows built from the entity's field tree, linked by pid. initChildPage copies an
 * entity's rows into its open tab and rebuilds the tab's field tree. rebuildEntryEntityAndInit
 * sorts rows, then adds and fills each entity's tab. rebuildEntryEntityAndInitPage works the other
 * way, writing tab edits back into the template rows by primary key; allEntity keys hold two parts
 * separated by ":", the second being the entity.
 */
package kd.hrmp.hies.entry.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.dto.CustomTabPageId;
import kd.hr.hies.common.dto.EntityFieldContext;
import kd.hr.hies.common.util.EntityTreeServiceHelper;

/**
 * 单据体模板字段工具：模板字段分录（tpltreeentryentity）的字段行与各实体字段页签
 */
public class TemplateEntityFieldUtil {

    /**
     * In these rows, pid links a row to its parent row, childentity names its entity, and isfield
     * marks field rows apart from entity and entry rows.
     */
    private static final String TPL_ENTRY = "tpltreeentryentity";

    /**
     * Entry on each entity tab whose rows copy the template rows and share their ids.
     */
    private static final String CHILD_ENTRY = "treeentryentity";

    /** 模板字段行与字段页签行共有的列 */
    private static final List<String> ROW_FIELDS = Arrays.asList("pid", "childentity", "fieldnumber",
        "fieldname", "tplentityname", "isfield", "iscusfield", "ischecked", "isimport", "ismustinput",
        "cusfieldid", "imptattr", "exptattr", "defvalprop", "defvalname", "issheet", "sheetbdfields",
        "sheetbdfieldnames", "entitydescription", "displayname", "fieldimportdesc", "isdownloadcond",
        "iscondgetdata");

    /** 字段页签中编辑、保存时写回模板字段行的列 */
    private static final List<String> PAGE_FIELDS = Arrays.asList("fieldnumber", "fieldname", "ismustinput",
        "imptattr", "issheet", "sheetbdfields", "sheetbdfieldnames", "entitydescription", "displayname",
        "fieldimportdesc", "isdownloadcond", "iscondgetdata");

    /**
     * Only addTreeEntryRow needs an instance; every other member is static.
     */
    public static TemplateEntityFieldUtil newInstance() {
        return new TemplateEntityFieldUtil();
    }

    /**
     * 是否启用识别字段：引入模板且不是仅新增
     */
    public static boolean mustInputIsOpen(IDataModel model) {
        // With tmpltype "IMPT" and importtype "update" this gives true. With importtype "new", or
        // for any export template, it gives false. A null importtype counts as not "new".
        return "IMPT".equals(model.getValue("tmpltype")) && !"new".equals(model.getValue("importtype"));
    }

    /**
     * 识别字段可编辑：引入方式不是仅更新
     */
    public static boolean mustInputCanEdit(IDataModel model) {
        // Only "update" locks the field; "new" or a null importtype leaves it editable.
        return !"update".equals(model.getValue("importtype"));
    }

    /**
     * 基础字段可编辑：非系统预置模板
     */
    public static boolean baseCanEdit(IDataModel model) {
        // Only Boolean.TRUE locks the fields; null or false leaves them editable.
        return !Boolean.TRUE.equals(model.getValue("issyspreset"));
    }

    /**
     * 按所选单据体向模板字段分录追加实体的字段行：实体行、单据体行和字段行（与字段树节点一致）。
     * 必录字段与识别字段默认勾选。实体页签已打开时按新行刷新页签。
     */
    public void addTreeEntryRow(EntityFieldContext context) {
        IDataModel model = context.getModel();
        String entity = context.getEntity();
        String entryKey = (String) model.getValue("entrytype");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
        TreeNode rootNode = new EntityTreeServiceHelper(null, entity)
            .buildEntryTreeNodes(mainType, context.isImport(), "", false, entryKey);
        // uniqueval is split on commas without trimming. So "a,b" gives a and b, but "a, b" gives
        // " b", which matches no field node.
        List<String> uniqueFields = StringUtils.isBlank(context.getUniqueval()) ? new ArrayList<>()
            : Arrays.asList(context.getUniqueval().split(","));
        Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
        // The entity row is added once per entry node, so each entry gets its own pair of entity
        // and entry rows.
        for (TreeNode entryNode : rootNode.getChildren()) {
            List<TreeNode> fieldNodes = entryNode.getChildren() == null ? new ArrayList<>() : entryNode.getChildren();
            // Ids are needed for the entity row, the entry row and each field. For example, 3
            // fields need 5 ids, ids[0] to ids[4].
            long[] ids = DBServiceHelper.genLongIds(TPL_ENTRY, fieldNodes.size() + 2);
            String entityName = mainType.getDisplayName() == null ? entity : mainType.getDisplayName().toString();
            // pid 0 marks a top-level row. The entity row has a blank field number and name.
            addRow(model, context.getEntryKey(), ids[0], 0L, entity, "", "", entityName, false, false);
            // The entry row hangs under the entity row and stores the entry key as its field
            // number.
            addRow(model, context.getEntryKey(), ids[1], ids[0], entity, entryNode.getId(), "",
                mainType.getAllEntities().get(entryNode.getId()).getDisplayName().toString(), false, false);
            int i = 2;
            for (TreeNode fieldNode : fieldNodes) {
                IDataEntityProperty property = allFields.get(fieldNode.getId());
                String name = property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString();
                boolean isMustInput = kd.hr.hies.common.util.TemplateEntityFieldUtil.isMustInputField(property);
                // A field is ticked when it must be filled in or is listed in uniqueval. Must-fill
                // fields also get "*" in fieldname, e.g. "Name*", while tplentityname keeps
                // "Name".
                boolean isChecked = isMustInput || uniqueFields.contains(fieldNode.getId());
                DynamicObject row = addRow(model, context.getEntryKey(), ids[i++], ids[1], entity, fieldNode.getId(),
                    isMustInput ? name + "*" : name, name, true, isChecked);
                // ismustinput is set only for import templates, so an export template leaves it
                // false even for ticked rows.
                row.set("ismustinput", context.isImport() && isChecked);
            }
        }
        // The open tab for this entity is rebuilt from the new rows before the entry grid is
        // refreshed.
        initChildPage(context.getView(), entity, context.isImport());
        context.getView().updateView(context.getEntryKey());
    }

    /**
     * Creates a row with its id set before insertion, then sets the columns on the row read back
     * at the returned index, and returns that row so callers can set more. isimport mirrors
     * ischecked, iscusfield starts false and issheet starts at "0".
     */
    private static DynamicObject addRow(IDataModel model, String entryKey, long id, long pid, String entity,
                                        String fieldNumber, String fieldName, String displayName,
                                        boolean isField, boolean isChecked) {
        DynamicObjectType type = model.getEntryEntity(entryKey).getDynamicObjectType();
        DynamicObject obj = new DynamicObject(type);
        obj.set("id", id);
        int rowIndex = model.createNewEntryRow(entryKey, obj);
        DynamicObject row = model.getEntryEntity(entryKey).get(rowIndex);
        row.set("id", id);
        row.set("pid", pid);
        row.set("childentity", entity);
        row.set("fieldnumber", fieldNumber);
        row.set("fieldname", fieldName);
        row.set("tplentityname", displayName);
        row.set("isfield", isField);
        row.set("iscusfield", false);
        row.set("ischecked", isChecked);
        row.set("isimport", isChecked);
        row.set("issheet", "0");
        return row;
    }

    /**
     * 按模板字段分录重建实体页签的字段表格与字段树（页签打开后执行，与页签的绑定数据顺序相同）
     */
    private static void initChildPage(IFormView view, String entity, boolean isImport) {
        CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(view, entity);
        // A page taken off the tab (the entry switched) keeps its id in the cache but is not rebuilt.
        IFormView childView = customTabPageId == null || !TemplateFormCommonUtil.getTabPageCache(view).containsKey(entity) ? null
            : view.getView(customTabPageId.getTabPageId());
        // Without an open tab there is nothing to rebuild, so only the template rows change.
        if (childView == null) {
            return;
        }
        IDataModel childModel = childView.getModel();
        childModel.beginInit();
        // Both tab entries are emptied first, so the tab ends up holding exactly the entity's
        // current template rows and no stale ones.
        childModel.deleteEntryData(CHILD_ENTRY);
        childModel.deleteEntryData("cusfieldentryentity");
        DynamicObjectType rowType = childModel.getEntryEntity(CHILD_ENTRY).getDynamicObjectType();
        DynamicObjectType defType = childModel.getEntryEntity("cusfieldentryentity").getDynamicObjectType();
        // Rows are copied in template order and only for this entity. Each child row reuses the
        // template row's primary key, which rebuildEntryEntityAndInitPage relies on to match edits
        // back.
        for (DynamicObject row : view.getModel().getEntryEntity(TPL_ENTRY)) {
            if (!entity.equals(row.getString("childentity"))) {
                continue;
            }
            DynamicObject obj = new DynamicObject(rowType);
            obj.set("id", row.getPkValue());
            DynamicObject childRow = childModel.getEntryEntity(CHILD_ENTRY).get(childModel.createNewEntryRow(CHILD_ENTRY, obj));
            childRow.set("id", row.getPkValue());
            ROW_FIELDS.forEach(field -> childRow.set(field, row.get(field)));
            // 配置了后台默认值的字段
            if (StringUtils.isNotBlank(row.getString("defvalprop"))) {
                DynamicObject def = childModel.getEntryEntity("cusfieldentryentity")
                    .get(childModel.createNewEntryRow("cusfieldentryentity", new DynamicObject(defType)));
                def.set("deffieldnumber", row.getString("fieldnumber"));
                def.set("deffieldvalprop", row.getString("defvalprop"));
            }
        }
        childModel.endInit();
        // The tree is rebuilt only after endInit, from the tab's own entry key, so it reflects the
        // freshly copied rows. sendFormAction then passes the tab's updates through the parent
        // view.
        TreeView treeView = childView.getControl("treeviewap");
        EntityTreeServiceHelper treeHelper = new EntityTreeServiceHelper(treeView, entity);
        TreeNode rootNode = treeHelper.reBuildWholeTree(isImport, "", true, TemplateFormCommonUtil.getEntryEntityKey(childView));
        treeHelper.initCheckedNodeMap(childView, rootNode);
        treeHelper.setRootNode(rootNode);
        treeHelper.resetCheckedNode(childView);
        treeHelper.resetEdit(childView);
        childView.updateView(CHILD_ENTRY);
        view.sendFormAction(childView);
    }

    /**
     * 打开或复制模板后按已存的字段行重建实体页签与字段树
     */
    public static void buildAndRestoreFieldTree(IFormView view, IDataModel model, LinkedHashMap<String, String> allEntity,
                                                OperationStatus status) {
        // The flags come from the model: import when tmpltype is "IMPT", download conditions when
        // enabledowncond is "1", and isClear false. No field order is passed, so the saved row
        // order is kept.
        rebuildEntryEntityAndInit(view, model, "IMPT".equals(model.getValue("tmpltype")),
            "1".equals(model.getValue("enabledowncond")), mustInputIsOpen(model), Boolean.FALSE,
            mustInputCanEdit(model), baseCanEdit(model), allEntity, status, null,
            TemplateFormCommonUtil.getAllEntityUnique(model));
    }

    /**
     * 处理自定义字段：把各页签中自定义字段的编码与名称写回模板字段行（按自定义字段id），页签重建后保留
     */
    public static void cacheCusField(IFormView view) {
        // Every open tab is scanned. Each custom row copies its number and name to every template
        // row with the same cusfieldid, not just the first. Tabs whose view is gone are skipped.
        DynamicObjectCollection tplRows = view.getModel().getEntryEntity(TPL_ENTRY);
        for (CustomTabPageId tabPageId : TemplateFormCommonUtil.getTabPageIdCache(view).values()) {
            IFormView childView = view.getView(tabPageId.getTabPageId());
            if (childView == null) {
                continue;
            }
            for (DynamicObject childRow : childView.getModel().getEntryEntity(CHILD_ENTRY)) {
                if (!childRow.getBoolean("iscusfield")) {
                    continue;
                }
                for (DynamicObject tplRow : tplRows) {
                    if (tplRow.getLong("cusfieldid") == childRow.getLong("cusfieldid")) {
                        tplRow.set("fieldnumber", childRow.get("fieldnumber"));
                        tplRow.set("fieldname", childRow.get("fieldname"));
                    }
                }
            }
        }
    }

    /**
     * 样式配置用的实体字段：实体编码 -> 已选字段（编码、名称），按模板字段行顺序
     */
    public static Map<String, List<Map<String, String>>> getEntityCssMap(IDataModel model,
                                                                       LinkedHashMap<String, String> allEntity) {
        Map<String, List<Map<String, String>>> entityFieldMap = new LinkedHashMap<>(allEntity.size());
        for (String key : allEntity.keySet()) {
            // The part after ":" is the entity; a key without ":" throws
            // ArrayIndexOutOfBoundsException. For example, key "t1:entityA" lists entityA's field
            // rows with isimport set, in template order. An entity with no such rows still gets an
            // empty list.
            String entity = key.split(":")[1];
            List<Map<String, String>> fields = new ArrayList<>(16);
            for (DynamicObject row : model.getEntryEntity(TPL_ENTRY)) {
                if (entity.equals(row.getString("childentity")) && row.getBoolean("isfield") && row.getBoolean("isimport")) {
                    Map<String, String> field = new LinkedHashMap<>(2);
                    field.put("number", row.getString("fieldnumber"));
                    field.put("name", row.getString("fieldname"));
                    fields.add(field);
                }
            }
            entityFieldMap.put(entity, fields);
        }
        return entityFieldMap;
    }

    /**
     * 按字段顺序（可为空）排列模板字段行，再为每个实体新建页签并按字段行重建页签
     */
    public static void rebuildEntryEntityAndInit(IFormView view, IDataModel model, boolean isImport,
                                                 boolean isDownloadCond, boolean isOpen, Boolean isClear,
                                                 boolean canEdit, boolean baseCanEdit,
                                                 LinkedHashMap<String, String> allEntity, OperationStatus status,
                                                 JSONObject fieldOrder, Map<String, Map<String, Object>> uniqueMap) {
        // Entities are handled in allEntity order. Rows are sorted by the order text found under
        // the first key part, and the tab is added before it is filled, because initChildPage
        // skips an entity with no cached tab. uniqueMap must not be null; an entity missing from
        // it gives an empty uniqueVal.
        for (Map.Entry<String, String> entry : allEntity.entrySet()) {
            String[] split = entry.getKey().split(":");
            sortRows(model, split[1], fieldOrder == null ? null : fieldOrder.getString(split[0]));
            Map<String, Object> unique = uniqueMap.get(split[1]);
            String uniqueVal = unique == null ? "" : (String) unique.get("uniqueVal");
            TemplateFormCommonUtil.addTabPage(view, new CustomTabPage(split[0], entry.getValue()), split[1],
                isImport, isDownloadCond, isOpen, isClear, canEdit, baseCanEdit, uniqueVal, null, status);
            initChildPage(view, split[1], isImport);
        }
        view.updateView(TPL_ENTRY);
    }

    /**
     * 按当前页签初始化模板字段行：页签中编辑的列写回同id的模板字段行，再按页签读出的字段顺序排列；页签保持打开，不重建
     */
    public static void rebuildEntryEntityAndInitPage(IFormView view, IDataModel model, boolean isImport,
                                                     boolean isDownloadCond, boolean isOpen, Boolean isClear,
                                                     boolean canEdit, boolean baseCanEdit,
                                                     LinkedHashMap<String, String> allEntity, OperationStatus status,
                                                     JSONObject fieldOrder, Map<String, Map<String, Object>> uniqueMap) {
        for (String key : allEntity.keySet()) {
            String[] split = key.split(":");
            // Here the tab is looked up by the first key part and left open; nothing is rebuilt.
            CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(view, split[0]);
            IFormView childView = customTabPageId == null ? null : view.getView(customTabPageId.getTabPageId());
            if (childView != null) {
                // Each tab row updates the first template row with the same primary key, copying
                // only PAGE_FIELDS. Template rows with no matching tab row stay as they are.
                for (DynamicObject childRow : childView.getModel().getEntryEntity(CHILD_ENTRY)) {
                    model.getEntryEntity(TPL_ENTRY).stream()
                        .filter(row -> Objects.equals(row.getPkValue(), childRow.getPkValue())).findFirst()
                        .ifPresent(row -> PAGE_FIELDS.forEach(field -> row.set(field, childRow.get(field))));
                }
            }
            // Sorting runs after the write-back, so it uses the edited field numbers.
            sortRows(model, split[1], fieldOrder == null ? null : fieldOrder.getString(split[0]));
        }
        view.updateView(TPL_ENTRY);
    }

    /**
     * 实体的字段行按顺序中的字段编码排在前面，其余字段行保持原顺序；行号（seq）随之更新
     */
    private static void sortRows(IDataModel model, String entity, String orderJson) {
        // A null or blank order changes nothing, not even the seq values.
        if (StringUtils.isBlank(orderJson)) {
            return;
        }
        List<String> order = JSON.parseArray(orderJson, String.class);
        DynamicObjectCollection rows = model.getEntryEntity(TPL_ENTRY);
        List<DynamicObject> fieldRows = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Only this entity's field rows move; entity rows, entry rows and other entities' rows
            // keep their places.
            if (entity.equals(row.getString("childentity")) && row.getBoolean("isfield")) {
                fieldRows.add(row);
            }
        }
        List<DynamicObject> sorted = new ArrayList<>(fieldRows.size());
        for (String fieldNumber : order) {
            // Numbers in the order that match no row are ignored. A repeated number places its row
            // once, because rows already in sorted are passed over.
            fieldRows.stream().filter(row -> fieldNumber.equals(row.getString("fieldnumber")) && !sorted.contains(row))
                .findFirst().ifPresent(sorted::add);
        }
        // Rows the order does not name follow, keeping their old relative order.
        fieldRows.stream().filter(row -> !sorted.contains(row)).forEach(sorted::add);
        int next = 0;
        // Sorted rows refill the slots the field rows held, and every row gets seq equal to its
        // position plus one. For example, E, En, A, B, C with order ["C","A"] becomes E, En, C, A,
        // B with seq 1 to 5.
        for (int i = 0; i < rows.size(); i++) {
            if (fieldRows.contains(rows.get(i))) {
                rows.set(i, sorted.get(next++));
            }
            rows.get(i).set("seq", i + 1);
        }
        model.updateEntryCache(rows);
    }
}
