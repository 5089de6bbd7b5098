/*
 * Builds and maintains a field-selection tree for import/export templates, and keeps the form's
 * template entry rows in step with it. The tree is built from entity metadata: entity nodes sit
 * under one root, and field nodes sit under their entity. Fields are filtered by import or export,
 * ordered by form layout, and mandatory fields are put first. Checked, unchecked and unselected
 * node sets and the built root node are stored as JSON in the page cache, so later calls such as
 * resetCheckedNode and resetEdit can restore state from them. resetEdit does nothing unless a
 * "rootNode" entry is cached, which either reBuildWholeTree overload writes. getnEntityMap
 * separately turns saved template rows into nested maps grouped per entity, with readable default
 * values.
 */
package kd.hr.hies.common.util;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dtx.util.DynamicObjectSerializeUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.constant.TemplateConfConst;
import kd.hr.hies.common.enu.OprCategory;

import org.apache.commons.collections4.MapUtils;

/**
 * 模板建模树工具类
 */
@ExcludeFromJacocoGeneratedReport
public class EntityTreeServiceHelper implements TemplateConfConst {
    private static final Log LOGGER = LogFactory.getLog(EntityTreeServiceHelper.class);
    /**
     * Keyed first by root entity number, then by "parentEntity.field" names;
     * sortPropertiesByDataMap and handleAcrossedProperties read it to match fields by their
     * parent-qualified name and to add or remove them from a property list.
     */
    private final Map<String, Map<String, IDataEntityProperty>> acrossPropMap = new HashMap<>(16);
    private TreeView treeView;
    /**
     * Held only for callers through its getter and setter; the tree-building methods keep checked
     * nodes in the page cache instead.
     */
    private Map<String, Set<TreeNode>> checkedNodeMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Maps a full "rootEntity.field" name to another key that counts as a match for that field
     * when ordering by layout keys or by a stored sort order.
     */
    private Map<String, String> dataRangeMap = new HashMap<>(16);
    /**
     * Loaded with EntityMetadataCache when building trees, and compared with each entry row's
     * "childentity" to tell which rows belong to this tree.
     */
    private String mainEntityNumber;
    /**
     * Read only by the boolean reBuildTreeBySearchKey overload; the two-argument constructor
     * leaves it null.
     */
    private String queryEntityNumber;
    private TreeNode rootNode;

    /**
     * 构造函数
     *
     * @param treeView           树控件
     * @param mainEntityNumber   主体实体，表单元数据ID
     * @param queryEntityNumber  查询实体
     */
    public EntityTreeServiceHelper(TreeView treeView, String mainEntityNumber, String queryEntityNumber) {
        this.treeView = treeView;
        this.mainEntityNumber = mainEntityNumber;
        this.queryEntityNumber = queryEntityNumber;
    }

    /**
     * 构造函数（单据体模板：树只含所选单据体，见 reBuildWholeTree 的单据体参数）
     *
     * @param treeView           树控件
     * @param mainEntityNumber   主体实体，表单元数据ID
     */
    public EntityTreeServiceHelper(TreeView treeView, String mainEntityNumber) {
        this(treeView, mainEntityNumber, null);
    }

    /**
     * 构建根节点
     */
    public static TreeNode buildRootNode() {
        String rootName = ResManager.loadKDString("全部", HiesCommonRes.EntityTreeServiceHelper_0.resId(), "hrmp-hies-common");
        // buildEntityTreeNodes numbers entity and field nodes from 1 upward under this root.
        TreeNode rootNode = new TreeNode("", "1010", rootName, true, 0);
        rootNode.setIsOpened(true);
        return rootNode;
    }

    /**
     * 获取缓存中勾选的树节点
     */
    public static Set<TreeNode> getCheckedNode(IFormView view) {
        // A blank or absent cache entry gives an empty set rather than null, so callers can
        // iterate or add without a null check.
        String json = view.getPageCache().get("checkedNode");
        Set<TreeNode> treeNodes;
        if(StringUtils.isBlank(json)) {
            treeNodes = Sets.newLinkedHashSetWithExpectedSize(16);
        } else {
            // A LinkedHashSet keeps the cached order and drops duplicates as judged by TreeNode
            // equality.
            treeNodes = Sets.newLinkedHashSet(JSON.parseArray(json, TreeNode.class));
        }
        return treeNodes;
    }

    /**
     * 递归树节点，把checkedField中有的字段对应的树节点放到checkedTreeNode中
     */
    public static void checkNodes(List<TreeNode> nodes, List<String> checkedField, Set<TreeNode> checkedTreeNode) {
        // Depth-first walk; a null or empty child list ends that branch, so leaf nodes need no
        // special case.
        if(!CollectionUtils.isEmpty(nodes)) {
            nodes.forEach(x -> {
                // Matches by node id anywhere in the tree, so an id in checkedField that is used
                // by both an entity node and a field node adds both nodes.
                if(checkedField.contains(x.getId())) {
                    checkedTreeNode.add(x);
                }
                List<TreeNode> children = x.getChildren();
                checkNodes(children, checkedField, checkedTreeNode);
            });
        }
    }

    /**
     * Removes one row of "treeentryentity", keeping a serialized copy first so the row can be
     * brought back later.
     */
    private static void unchecked(IFormView view, String fieldNumber, int targetIndex) {
        //缓存disableEntry
        cacheDisableEntry(view, fieldNumber, targetIndex);
        IDataModel model = view.getModel();
        model.deleteEntryRow("treeentryentity", targetIndex);
    }

    /**
     * Adds the row at targetIndex to the "disableEntry" page-cache map, which is keyed by field
     * number; a second call for the same field number overwrites the earlier copy.
     */
    private static void cacheDisableEntry(IFormView view, String fieldNumber, int targetIndex) {
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        DynamicObject dynamicObject = view.getModel().getEntryEntity("treeentryentity").get(targetIndex);
        String jsonStr = view.getPageCache().get("disableEntry");
        Map<String, String> disableEntryMap;
        if(org.apache.commons.lang3.StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap(16);
        }

        // The row is serialized as a one-element array together with its entry type, so it can be
        // rebuilt with the same structure.
        String objectSerialization = DynamicObjectSerializeUtil.serialize(new Object[]{dynamicObject}, dynamicObjectType);
        disableEntryMap.put(fieldNumber, objectSerialization);
        view.getPageCache().put("disableEntry", SerializationUtils.toJsonString(disableEntryMap));
    }

    /**
     * Turns template rows into per-entity groups. A non-field row with a non-zero pid opens a
     * group keyed "entity.fieldnumber:pid", or "entity.billhead:pid" when its fieldnumber is
     * blank. Each later field row goes into the most recent group under "groupRoot.fieldnumber".
     * Example: an entity row with childentity "abc", blank fieldnumber and pid 5 opens group
     * "abc.billhead:5"; a following field row "name" is stored as "abc.billhead.name".
     */
    public static Map<String, Map<String, LinkedHashMap<String, Object>>> getnEntityMap(DynamicObjectCollection dynColl) {
        String root = "";
        String entityMapKey = "";
        Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = new LinkedHashMap(16);
        // Rows are read in collection order, and grouping depends on it: a field row always goes
        // to the last entity row seen before it.
        for(DynamicObject dyn: dynColl) {
            Long pid = dyn.getLong("pid");
            LinkedHashMap<String, Object> data = new LinkedHashMap(16);
            data.put("id", dyn.getPkValue());
            data.put("pid", pid);
            String entitydescription = dyn.getString("entitydescription");
            // 返回界签的多语
            data.put("entitydescription", entitydescription);
            // 多语展示名称
            if (StringUtils.isNotEmpty(entitydescription)) {
                // entitydescription is a JSON map whose values are themselves JSON LocaleStrings;
                // non-empty locale values are joined with commas into "displayname". Any parse
                // failure is only logged, and "displayname" is then left out.
                try {
                    Map<String, String> map = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(entitydescription, Map.class);
                    List<String> list = new ArrayList<>(4);
                    map.values().forEach(x -> {
                        LocaleString lang = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(x, LocaleString.class);
                        if (StringUtils.isNotEmpty(lang.getLocaleValue())) {
                            list.add(lang.getLocaleValue());
                        }
                    });
                    data.put("displayname", String.join(",", list));
                } catch (Throwable e) {
                    LOGGER.warn(e);
                }
            }
            String fieldNumber = dyn.getString("fieldnumber");
            String entityNumber = dyn.getString("childentity");
            // "defvalname" is the readable form of the stored default value, derived from the
            // field's property type on the child entity; a blank default adds no "defvalname" at
            // all.
            if(StringUtils.isNotBlank(dyn.get("defvalprop"))){
                try{
                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
                    IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
                    if(property instanceof BasedataProp){
                        // A QueryProp that is also a BasedataProp shows the loaded record's
                        // "person.name"; other base data properties show whichever name property
                        // MethodUtil reports for that base entity.
                        if( property instanceof QueryProp){
                            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(((BasedataProp) property).getBaseEntityId());
                            DynamicObject dynamicObject = serviceHelper.loadSingle(dyn.get("defvalprop"));
                            data.put("defvalname",dynamicObject.getString("person.name"));
                        }else{
                            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(((BasedataProp) property).getBaseEntityId());
                            DynamicObject dynamicObject = serviceHelper.loadSingle(dyn.get("defvalprop"));
                            Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(((BasedataProp) property).getBaseEntityId());
                            String bdName = (String) bdMainProp.get("name");
                            data.put("defvalname",dynamicObject.getString(bdName));
                        }
                    }else if(property instanceof ComboProp){
                        String comboItems = dyn.getString("defvalprop");
                        ComboProp comboProp = (ComboProp) mainType.getAllFields().get(fieldNumber);
                        // The default holds comma-separated combo values; each one is looked up
                        // with getItemByName, and the results are joined with ";". Nulls returned
                        // by the lookup are skipped, so unknown values disappear from the text.
                        List<String> comboItem = Splitter.on(',').trimResults().omitEmptyStrings().splitToStream(comboItems).map(str -> comboProp.getItemByName(str)).collect(Collectors.toList());
                        data.put("defvalname",Joiner.on(";").skipNulls().join(comboItem));
                    }else if(property instanceof BooleanProp){
                        String comboItems = dyn.getString("defvalprop");
                        // Each comma-separated value "1" becomes the localized yes text and any
                        // other value the no text, appended with no separator: "1,0" gives yes
                        // followed directly by no.
                        List<String> itemList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(comboItems);
                        StringBuilder sb = new StringBuilder();
                        for (String s : itemList) {
                            if("1".equals(s)){
                                sb.append(ResManager.loadKDString("是", HiesCommonRes.EntityTreeServiceHelper_2.resId(), "hrmp-hies-common"));
                            }else{
                                sb.append(ResManager.loadKDString("否", HiesCommonRes.EntityTreeServiceHelper_3.resId(), "hrmp-hies-common"));
                            }
                        }
                        data.put("defvalname",sb.toString());
                    }else if(property instanceof DateProp && !(property instanceof CreateDateProp)){
                        data.put("defvalname",HRDateTimeUtils.getDateStrWithoutMin(new Date(dyn.getLong("defvalprop"))));
                    }else if(property instanceof CreateDateProp){
                        data.put("defvalname", DateUtils.dateToString(new Date(dyn.getLong("defvalprop")), DatePattern.YYYY_MM_DD_HH_MM_SS));
                    }else if(property instanceof MuliLangTextProp){
                        LocaleString localeString = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(dyn.getString("defvalprop"), LocaleString.class);
                        data.put("defvalname",localeString.getLocaleValue());
                    }else{
                        data.put("defvalname",dyn.get("defvalprop"));
                    }
                }catch (Exception exception){
                    data.put("defvalname",dyn.get("defvalprop"));
                }
            }
            // The raw default is stored on every row, whether or not a readable "defvalname" was
            // derived.
            data.put("defvalprop", dyn.getString("defvalprop"));
            data.put("ismustinput", dyn.getBoolean("ismustinput"));
            data.put("isimport", dyn.getBoolean("isimport"));
            data.put("isdownloadcond", dyn.getBoolean("isdownloadcond"));
            data.put("iscondgetdata", dyn.getBoolean("iscondgetdata"));
            data.put("fieldimportdesc", dyn.getString("fieldimportdesc"));
            data.put("isfield", dyn.getBoolean("isfield"));
            data.put("ischecked", dyn.getBoolean("ischecked"));
            data.put("iscusfield", dyn.getBoolean("iscusfield"));
            data.put("seq", dyn.getInt("seq"));
            data.put("imptattr", dyn.getString("imptattr"));
            data.put("exptattr", dyn.getString("exptattr"));
            data.put("issheet", dyn.getString("issheet"));
            data.put("sheetbdfields", dyn.getString("sheetbdfields"));
            data.put("fieldnumber", dyn.getString("fieldnumber"));
            data.put("fieldname", dyn.getString("fieldname"));
            boolean isField = dyn.getBoolean("isfield");
            // The row map is fully built before this check, so rows with a null or zero pid still
            // run the default-value lookups and are then dropped.
            if(pid == null || pid == 0L) {
                continue;
            }

            if(pid != null && pid != 0L && !isField) {
                root = dyn.getString("fieldnumber");
                // A blank fieldnumber on an entity row marks the bill head, which gets the literal
                // suffix "billhead".
                root = StringUtils.isBlank(root)? entityNumber + ".billhead": entityNumber + "." + root;
                Map<String, LinkedHashMap<String, Object>> dataMap = new LinkedHashMap(16);
                dataMap.put(root, data);
                entityMapKey = root + ":" + pid;
                entityMap.put(entityMapKey, dataMap);
            } else if(pid != null && pid != 0L) {
                // Field rows that come before any entity row have no group yet and are dropped.
                if(StringUtils.isNotEmpty(entityMapKey)) {
                    Map<String, LinkedHashMap<String, Object>> dataMap = entityMap.get(entityMapKey);
                    // "billhead" becomes an empty suffix, so its key is the group root followed by
                    // a bare dot, e.g. "abc.billhead.".
                    fieldNumber = "billhead".equals(fieldNumber)?"":fieldNumber;
                    dataMap.put(root + "." + fieldNumber, data);
                }
            }
        }
        return entityMap;
    }

    public Map<String, Set<TreeNode>> getCheckedNodeMap() {
        return this.checkedNodeMap;
    }

    public void setCheckedNodeMap(Map<String, Set<TreeNode>> checkedNodeMap) {
        this.checkedNodeMap = checkedNodeMap;
    }

    public TreeNode getRootNode() {
        return this.rootNode;
    }

    public void setRootNode(TreeNode rootNode) {
        this.rootNode = rootNode;
    }

    /**
     * 刷新实体字段树
     *
     * @param isImport 查询类型是导入还是导出
     * @param searchText 搜索框
     * @param isInit 是否第一次进来
     * @return TreeNode
     */
    public TreeNode reBuildWholeTree(boolean isImport, String searchText, boolean isInit) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.mainEntityNumber);
        // Clears the control first so the new root is not added next to an old one.
        this.treeView.deleteAllNodes();
        TreeNode rootNode = this.buildEntityTreeNodes(mainType, isImport, searchText, isInit, Lists.newArrayListWithExpectedSize(16));
        this.treeView.addNode(rootNode);
        this.treeView.focusNode(rootNode);
        // Simulates a click on the root so the view reacts as if the user had selected it.
        this.treeView.treeNodeClick("", rootNode.getId());
        // resetEdit reads this cached copy to find which nodes to check and disable.
        this.treeView.getView().getPageCache().put("rootNode", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(rootNode));
        return rootNode;
    }

    /**
     * 还原已勾选的树节点（已选择的字段）
     */
    public void resetCheckedNode(IFormView view) {
        // Nodes cached as checked are checked in the control; the loop below then works only on
        // nodes cached as unchecked.
        Set<TreeNode> treeNodes = getCheckedNode(view);
        List<TreeNode> treeNodeList = Lists.newArrayList(treeNodes);
        this.treeView.checkNodes(treeNodeList);

        //未勾选的节点如果在界签当中说存在。需要在界签中删除掉
        Set<TreeNode> unTreeNodes = getUnCheckedNode(view);
        IDataModel model = view.getModel();
        ArrayList<TreeNode> nodes = new ArrayList<>(unTreeNodes);
        DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
        int size = nodes.size();
        // Runs backwards over the unchecked nodes; each pass searches the entry again from the
        // model, so the index it finds still holds after earlier deletions.
        for(int y = size - 1; y >= 0; --y) {
            TreeNode treeNode = nodes.get(y);
            String fieldNumber = treeNode.getId();
            int targetIndex = -1;
            int i = 0;
            DynamicObjectCollection collection = model.getEntryEntity("treeentryentity");
            Iterator<DynamicObject> iterator = collection.iterator();
            while(iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                boolean isEntityId = this.mainEntityNumber.equals(dynamicObject.getString("childentity"));
                boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
                boolean isChecked = dynamicObject.getBoolean("ischecked");
                // Only the first unchecked row of this main entity with the node's field number is
                // removed; checked rows and rows of other entities stay.
                if(isEntityId && isFieldNumber && !isChecked) {
                    targetIndex = i;
                    break;
                }
                ++i;
            }
            // Nodes with no matching unchecked row are skipped, and nothing is cached for them.
            if(targetIndex == -1) {
                continue;
            }
            unchecked(view, treeNode.getId(), targetIndex);
        }
        // Parent rows are tidied only after all field rows are removed, so the tidy-up sees the
        // final set of rows.
        TemplateFormCommonUtil.deleteParentNode(view);
        // entryEntity was fetched before the deletions and is passed back here to refresh the
        // model's entry cache before the view is redrawn.
        view.getModel().updateEntryCache(entryEntity);
        view.updateView("treeentryentity");
        TemplateFormCommonUtil.refreshChildEntryFieldDisplay(view, true);
    }

    /**
     * 根据搜索框输入的 过滤字段
     * @param treeView 实体字段树
     * @param isImport 查询类型是导入还是导出
     * @param searchText 搜索框
     * @return 有无满足的字段
     */
    public boolean reBuildTreeBySearchKey(TreeView treeView, Boolean isImport, String searchText) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.mainEntityNumber);
        // The selected query fields are looked up under the main entity number and passed to
        // buildEntityTreeNodes.
        Map<String, List<String>> queryEntityTypeFieldMap = TemplateFormCommonUtil.getQueryEntityTypeFieldMap(this.queryEntityNumber);
        List<String> querySelectFieldList = queryEntityTypeFieldMap.get(this.mainEntityNumber);
        TreeNode rootNode = this.buildEntityTreeNodes(mainType, isImport, searchText, false, querySelectFieldList);
        List<TreeNode> children = rootNode.getChildren();
        // Entity nodes are added even when none of their fields match the search, so "found" means
        // at least one entity node has a child.
        boolean isEmpty = true;
        Iterator<TreeNode> iterator = children.iterator();
        while(iterator.hasNext()) {
            TreeNode child = iterator.next();
            if(!CollectionUtils.isEmpty(child.getChildren())) {
                isEmpty = false;
            }
        }
        // Returns true when nothing matched; in that case the tree currently shown is left
        // unchanged and only a tip is shown.
        if(isEmpty) {
            treeView.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", HiesCommonRes.EntityTreeServiceHelper_1.resId(), "hrmp-hies-common"));
            return isEmpty;
        } else {
            // On a match the whole tree is replaced by the filtered one, with the root focused and
            // clicked as in reBuildWholeTree.
            treeView.deleteAllNodes();
            treeView.addNode(rootNode);
            treeView.focusNode(rootNode);
            treeView.treeNodeClick("", rootNode.getId());
            return isEmpty;
        }
    }

    /**
     * 构建实体字段树
     *
     * @param isImport    查询类型是导入还是导出（导入导出过滤不同的字段）
     * @param searchText  搜索框
     * @return TreeNode
     */
    public TreeNode buildEntityTreeNodes(MainEntityType mainEntityType, boolean isImport, String searchText, boolean isInit, List<String> querySelectFieldList) {
        TreeNode rootNode = buildRootNode();

		/*
         * 主体实体和分录实体的节点，只包含导入导出字段
         */
        int[] index = new int[] {1};

        List<MainEntityType> entityTypes = new ArrayList<>();
        boolean isQueryEntity = false;
        // A query entity spreads its tree over its main entity and every joined entity; any other
        // entity type gives a one-entity list.
        if(mainEntityType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType)mainEntityType;
            entityTypes.add(queryType.getMainEntityType());
            entityTypes.addAll(queryType.getAllJoinEntityType());
            isQueryEntity = true;
        } else {
            entityTypes.add(mainEntityType);
        }
		/*
		 * 1.按照entity的FormMetadata内容（布局控件顺序）进行排序展示
		 * 2.必录优先排在前面
		 */
        List<TreeNode> entityNodeList = Lists.newArrayListWithExpectedSize(16);
        // The import/export filter is worked out once from the original entity type and reused for
        // the fields of every entity below.
        List<EntityItem<?>> newItems = TemplateEntityFieldUtil.filterEntityItems(mainEntityType, isImport);
        for(MainEntityType mainEntity: entityTypes) {
            Iterator<Map.Entry<String, EntityType>> entryIterator = mainEntity.getAllEntities().entrySet().iterator();
            while(entryIterator.hasNext()) {
                Map.Entry<String, EntityType> entry = entryIterator.next();
                EntityType entityType = entry.getValue();
                // Subentries, link entries and name-version entries get no node; every other
                // entity type, including the header, does.
                if(entityType instanceof SubEntryType || entityType instanceof LinkEntryType || entityType instanceof NameVersionEntryType) {
                    continue;
                }
                String entityNodeId = entityType.getName();
                String entityNodeName = "";
                if(entityType.getDisplayName() != null) {
                    if(entityType instanceof MainEntityType) {
                        entityNodeName = entityType.getDisplayName().toString();
                    } else {
                        // Non-header entities get the localized "(entry)" format around their
                        // display name; an entity with no display name gets an empty label.
                        entityNodeName = String.format(Locale.ROOT, ResManager.loadKDString("%s(分录)", HiesCommonRes.EntityTreeServiceHelper_4.resId(), "hrmp-hies-common"),
                                entityType.getDisplayName().toString());
                    }
                }
                // A field is kept when it has a name and either belongs to a query entity type
                // without being a join property, or passes the import/export check.
                List<IDataEntityProperty> properties = entityType.getFields().values().stream()
                        .filter((property) -> property.getName() != null && (
                                (entityType instanceof QueryEntityType && !(property instanceof JoinProperty))
                                        || TemplateEntityFieldUtil.newInstance().isPropertyImport(newItems, property)))
                        .collect(Collectors.toList());
                // Sorts in place by form layout, then puts mandatory fields first; no stored order
                // is passed here.
                getSortProperties(this.mainEntityNumber, properties, null, entityType);
                // Entities left with no fields get no node and use up no index number.
                if(CollectionUtils.isEmpty(properties)) {
                    continue;
                }
                TreeNode entityNode = new TreeNode(rootNode.getId(), entityNodeId, entityNodeName, index[0]++);
                entityNode.setIsOpened(true);
                // The original entity's name is passed for every entity, including joined ones.
                this.buildEntryFieldTreeNode(mainEntityType.getName(), properties, entityNode, searchText, index, isInit);
                entityNodeList.add(entityNode);
            }
            // The same list is set on each pass, so after the loop the root holds the entity nodes
            // of all collected entity types.
            rootNode.setChildren(entityNodeList);
        }
        return rootNode;
    }

    /**
     * 构建分录字段树节点
     * @param mainEntityNumber  主实体编码
     * @param properties  分录字段列表
     * @param entityNode  分录树节点
     * @param searchText  搜索框
     * @param index      树节点排序index
     */
    private void buildEntryFieldTreeNode(String mainEntityNumber, List<IDataEntityProperty> properties, TreeNode entityNode, String searchText, int[] index, boolean isInit) {
        List<TreeNode> childrenNode = Lists.newArrayListWithExpectedSize(properties.size());
        Iterator<IDataEntityProperty> propertyIterator = properties.iterator();
        while(propertyIterator.hasNext()) {
            IDataEntityProperty property = propertyIterator.next();
            // Mandatory fields get a "*" after their name, and the search also matches against
            // that starred name.
            boolean isMustInputField = TemplateEntityFieldUtil.isMustInputField(property);
            DynamicProperty prop = (DynamicProperty)property;
            String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
            String fldNodeId = property.getName();
            if(isMustInputField) {
                fldNodeName = fldNodeName + "*";
            }
            TreeNode treeNode = null;
            // Node text is "name(id)". With a blank search every field gets a node; otherwise only
            // fields whose name or id contains the text, ignoring case, are added.
            if(StringUtils.isBlank(searchText)) {
                treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + "(" + fldNodeId + ")", index[0]++);
                treeNode.setIsOpened(true);
                childrenNode.add(treeNode);
            } else if(StringUtils.containsIgnoreCase(fldNodeName, searchText) || StringUtils.containsIgnoreCase(fldNodeId, searchText)) {
                treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + "(" + fldNodeId + ")", index[0]++);
                treeNode.setIsOpened(true);
                childrenNode.add(treeNode);
            }
            // On first load, mandatory fields are added to the checked-node cache, so they start
            // out selected.
            if(isMustInputField && isInit) {
                this.addCheckedNodeToCache(this.treeView.getView(), Sets.newHashSet(treeNode));
            }
        }
        // Nodes are appended in property order, so the layout and mandatory ordering from
        // getSortProperties carries into the tree.
        entityNode.addChildren(childrenNode);
    }

    /**
     * 把树节点放到页面缓存中（已选择的字段）
     */
    public static void putCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
        // Replaces the whole "checkedNode" entry; addCheckedNodeToCache adds to it instead.
        view.getPageCache().put("checkedNode", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(treeNodes));
    }

    /**
     * 把树节点放到页面缓存中（已选择的字段）
     */
    public void addCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
        // Read-modify-write of the page cache: existing checked nodes are loaded, the new ones are
        // added, and the result is written back.
        String json = view.getPageCache().get("checkedNode");
        Set<TreeNode> treeNodeSet;
        if(StringUtils.isBlank(json)) {
            treeNodeSet = Sets.newLinkedHashSetWithExpectedSize(16);
        } else {
            treeNodeSet = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, Set.class);
        }
        treeNodeSet.addAll(treeNodes);
        view.getPageCache().put("checkedNode", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(treeNodeSet));
    }

    /**
     * 获取页面缓存中未勾选的树节点（未选择的字段）
     */
    public Set<TreeNode> getUnCheckedNode(IFormView view) {
        // "uncheckedNode" holds fields saved as not chosen; resetCheckedNode removes their rows.
        String json = view.getPageCache().get("uncheckedNode");
        Set<TreeNode> treeNodes;
        if(StringUtils.isBlank(json)) {
            treeNodes = Sets.newLinkedHashSetWithExpectedSize(16);
        } else {
            treeNodes = Sets.newLinkedHashSet(JSON.parseArray(json, TreeNode.class));
        }
        return treeNodes;
    }

    /**
     * 获取没有被选择的字段
     */
    public Set<TreeNode> getUnSelectedNode(IFormView view) {
        // A missing entry gives an empty set, the same as getCheckedNode.
        String json = view.getPageCache().get("unselectedNode");
        Set<TreeNode> treeNodes;
        if(StringUtils.isBlank(json)) {
            treeNodes = Sets.newLinkedHashSetWithExpectedSize(16);
        } else {
            treeNodes = Sets.newLinkedHashSet(JSON.parseArray(json, TreeNode.class));
        }
        return treeNodes;
    }

    /**
     * 为了能够按照表单目录结构排序展示
     * @param rootEntityNumber
     * @param properties
     * @param entityType
     */
    private void getSortProperties(String rootEntityNumber, List<IDataEntityProperty> properties, Set<String> currSort, EntityType entityType){
        // Puts properties into the order of the form's field controls. Each control matched to a
        // property swaps that property into the next front slot j, so unmatched properties end up
        // after all matched ones. Example: [a,b,c] with layout c then a becomes [c,b,a] and then
        // [c,a,b].
        List<ControlAp<?>> aps = this.getFormMetadata(rootEntityNumber);
        int j = 0;
        for(ControlAp<?> ap: aps) {
            if(!(ap instanceof FieldAp)) {
                continue;
            }
            for(int i = 0; i < properties.size(); ++i) {
                IDataEntityProperty prop = properties.get(i);
                if(ap.getKey().equals(prop.getName())) {
                    Collections.swap(properties, i, j++);
                    break;
                }
                IDataEntityType rootEntityType;
                // Walks the parent chain to the top entity, so the full name uses the root entity
                // even for fields nested in entries; every property must have a parent here.
                for(rootEntityType = prop.getParent(); rootEntityType.getParent() != null; rootEntityType = rootEntityType.getParent()) {
                }
                String propFullName = rootEntityType.getName() + "." + prop.getName();
                // A dataRangeMap alias that equals the control key also counts as a match, but the
                // search for that control does not stop, so more than one property can move.
                if(this.dataRangeMap.containsKey(propFullName) && this.dataRangeMap.get(propFullName).equals(ap.getKey())) {
                    Collections.swap(properties, i, j++);
                }
            }
        }
        // Stable split: mandatory FieldProps come first and keep their layout order, followed by
        // all other properties. Example: [c,a,b] with b mandatory becomes [b,c,a].
        List<IDataEntityProperty> mustInputProps = new ArrayList<>();
        List<IDataEntityProperty> notMustInputProps = new ArrayList<>();
        for(IDataEntityProperty propertie : properties) {
            if(propertie instanceof FieldProp && ((FieldProp)propertie).isMustInput()) {
                mustInputProps.add(propertie);
                continue;
            }
            notMustInputProps.add(propertie);
        }
        mustInputProps.addAll(notMustInputProps);
        properties.clear();
        properties.addAll(mustInputProps);
        // 如果有存储的字段顺序信息，则按照存储的字段展示
        if(currSort != null) {
            sortPropertiesByDataMap(rootEntityNumber, properties, currSort, entityType);
        }
    }

    /**
     * 获取表单元数据信息
     * formId 布局编码或表单ID
     * @return list of ControlAp
     */
    private List<ControlAp<?>> getFormMetadata(String formId){
        // The form is found by number under the Form category, so formId must be a form number
        // that has form metadata.
        FormMetadata formMetadata = (FormMetadata)MetadataDao.readMeta(
                MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> aps = formMetadata.getItems();
        // Sorts controls by parent id, then by index inside each parent, giving layout order; this
        // sorts the list returned by getItems.
        Collections.sort(aps, new Comparator<ControlAp<?>>() {
            @Override
            public int compare(ControlAp<?> o1, ControlAp<?> o2) {
                int compareValue = 0;
                // Controls with no parent id sort before all controls that have one; two parent
                // ids are compared as strings.
                if(o1.getParentId() == null && o2.getParentId() == null) {
                    compareValue = 0;
                } else if(o1.getParentId() == null && o2.getParentId() != null) {
                    compareValue = -1;
                } else if(o1.getParentId() != null && o2.getParentId() == null) {
                    compareValue = 1;
                } else {
                    compareValue = o1.getParentId().compareTo(o2.getParentId());
                }
                if(compareValue != 0) {
                    return compareValue;
                }
                return Integer.compare(o1.getIndex(), o2.getIndex());
            }
        });
        return aps;
    }

    /**
     * 如果有存储的字段顺序信息，则按照存储的字段展示
     * @param rootEntityNumber
     * @param properties
     * @param currSort
     * @param entityType
     */
    private void sortPropertiesByDataMap(String rootEntityNumber, List<IDataEntityProperty> properties, Set<String> currSort, EntityType entityType){
        // Moves properties into the order of the stored keys: each key that matches a property
        // swaps it into the next front slot j.
        int j = 0;
        List<String> currSortList = new ArrayList<>(currSort);
        if(currSortList.size() > 0) {
            // The primary key's full name is "entity.pk", prefixed with the root entity number for
            // non-header entities, e.g. "root.entry.id".
            String pkFullName = entityType.getName() + "." + entityType.getPrimaryKey().getName();
            if(!(entityType instanceof MainEntityType)) {
                pkFullName = rootEntityNumber + "." + pkFullName;
            }
            if(!currSortList.contains(pkFullName)) {
                // A missing primary key is inserted at position 1, right after the first stored
                // key; the size check above keeps that position valid.
                currSortList.add(1, pkFullName);
            }
            // Only for the header entity are the parent-qualified fields from acrossPropMap
            // removed or added before sorting.
            if(entityType instanceof MainEntityType) {
                this.handleAcrossedProperties(properties, rootEntityNumber);
            }
            for(String key : currSortList) {
                for(int i = 0; i < properties.size(); ++i) {
                    IDataEntityProperty prop = properties.get(i);
                    // A property's full name is the primary key name for the key field and
                    // otherwise "root.field"; a parent-qualified name found in acrossPropMap takes
                    // precedence.
                    String propFullName = prop.getName().equals(entityType.getPrimaryKey().getName())? pkFullName: rootEntityNumber + "." + prop.getName();
                    String newProp = prop.getParent().getName() + "." + prop.getName();
                    if(this.acrossPropMap.containsKey(rootEntityNumber) && this.acrossPropMap.get(rootEntityNumber).containsKey(newProp)) {
                        propFullName = newProp;
                    }
                    if(key.equals(propFullName)) {
                        Collections.swap(properties, i, j++);
                        break;
                    }
                    // As in getSortProperties, a dataRangeMap alias equal to the stored key also
                    // moves the property, without ending the search.
                    if(this.dataRangeMap.containsKey(propFullName) && this.dataRangeMap.get(propFullName).equals(key)) {
                        Collections.swap(properties, i, j++);
                    }
                }
            }
        }
    }

    /**
     * For acrossPropMap entries of other root entities their properties are removed from the list;
     * the entry for rootEntityNumber has its non-null properties appended to the end.
     */
    private void handleAcrossedProperties(List<IDataEntityProperty> properties, String rootEntityNumber){
        Iterator<Map.Entry<String, Map<String, IDataEntityProperty>>> entryIterator = this.acrossPropMap.entrySet().iterator();

        String entityNumber;
        while(entryIterator.hasNext()) {
            Map.Entry<String, Map<String, IDataEntityProperty>> entry = entryIterator.next();
            entityNumber = entry.getKey();
            if(!StringUtils.equals(rootEntityNumber, entityNumber)) {
                Iterator<IDataEntityProperty> removeIterator = entry.getValue().values().iterator();
                while(removeIterator.hasNext()) {
                    IDataEntityProperty property = removeIterator.next();
                    properties.remove(property);
                }
            } else if(this.acrossPropMap.containsKey(entityNumber)) {
                Iterator<IDataEntityProperty> addIterator = this.acrossPropMap.get(entityNumber).values().iterator();
                while(addIterator.hasNext()) {
                    IDataEntityProperty property = addIterator.next();
                    if(property != null) {
                        properties.add(property);
                    }
                }
            }
        }
    }

    /**
     * 把"本地模板字段表"中勾选的字段集合放到树页面缓存中（已选择的字段）
     */
    public void initCheckedNodeMap(IFormView view, TreeNode rootNode) {
        // Reads the parent view's template rows, so this view must have been opened from that
        // parent form.
        IDataModel model = view.getParentView().getModel();
        DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
        List<String> checkedField = Lists.newArrayListWithExpectedSize(16);
        List<String> unCheckedField = Lists.newArrayListWithExpectedSize(16);
        Iterator<DynamicObject> rowIterator = dynColl.iterator();
        while(rowIterator.hasNext()) {
            DynamicObject dyn = rowIterator.next();
            String fieldNumber = dyn.getString("fieldnumber");
            String entityNumber = dyn.getString("childentity");
            // Only field rows of this main entity count; "childentity" must be non-null on every
            // row because equals is called on it.
            boolean isEntity = entityNumber.equals(this.mainEntityNumber);
            // A field counts as chosen when it is checked or marked for import.
            boolean isChecked = dyn.getBoolean("ischecked") || dyn.getBoolean("isimport");
            boolean isField = dyn.getBoolean("isfield");
            if(isEntity && isField) {
                if(isChecked) {
                    checkedField.add(fieldNumber);
                } else {
                    unCheckedField.add(fieldNumber);
                }
            }
        }
        Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
        Set<TreeNode> uncheckedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
        Set<TreeNode> unSelectFieldTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
        // Node ids are matched across the whole built tree, so only fields that have a node in it
        // end up in either cached set.
        List<TreeNode> children = rootNode.getChildren();
        if(!CollectionUtils.isEmpty(children)) {
            checkNodes(children, checkedField, checkedTreeNode);
        }
        if(!CollectionUtils.isEmpty(children)) {
            checkNodes(children, unCheckedField, uncheckedTreeNode);
        }
        putCheckedNodeToCache(view, checkedTreeNode);
        putUnCheckedNodeToCache(view, uncheckedTreeNode);
        // The unselected set is always written empty here, which resets any earlier value.
        putUnSelectFieldNodeToCache(view, unSelectFieldTreeNode);
    }

    /**
     * 把树节点放到页面缓存中（未选择的字段）
     */
    public void putUnCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
        view.getPageCache().put("uncheckedNode", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(treeNodes));
    }

    /**
     * 把树节点放到页面缓存中（未选择的字段）
     */
    public void putUnSelectFieldNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
        view.getPageCache().put("unselectedNode", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(treeNodes));
    }

    public void resetEdit(IFormView view) {
        String rootNodeStr = view.getPageCache().get("rootNode");
        // Nothing is done until a tree has been built and cached by reBuildWholeTree.
        if(StringUtils.isBlank(rootNodeStr)) {
            return;
        }
        TreeNode rootNode = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
        Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
        List<TreeNode> children = rootNode.getChildren();
        IFormView parentView = view.getParentView();
        // The mandatory fields come back as one comma-separated string and are split below, so the
        // value must be non-null.
        String mustInputField = TemplateFormCommonUtil.getEntityMustInputField(parentView.getModel(), this.mainEntityNumber);

        List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
        // Fields used by formulas are locked as well, along with the mandatory ones.
        Set<String> formulaRelFieldNumbers = MethodUtil.getFormulaRelFieldNumbers(this.mainEntityNumber, view);
        if(!CollectionUtils.isEmpty(formulaRelFieldNumbers)) {
            checkFields.addAll(formulaRelFieldNumbers);
        }
        TreeView treeView = view.getControl("treeviewap");
        if(!CollectionUtils.isEmpty(children)) {
            List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
            Map<String, String> itemClassPropMapTypes = MethodUtil.itemClassPropMapTypes(this.mainEntityNumber);
            if(MapUtils.isNotEmpty(itemClassPropMapTypes)) {
                Set<String> itemClassProps = new HashSet(itemClassPropMapTypes.keySet());
                // Item-class fields are kept only if checked in the tree, mapped to their type
                // fields, and those type fields are kept only if also checked. Example: mapping
                // {cls: clstype} with both checked adds clstype; if clstype is unchecked, nothing
                // is added.
                itemClassProps.retainAll(checkedNodeIds);
                if(!CollectionUtils.isEmpty(itemClassProps)) {
                    Set<String> itemClassTypeProps = itemClassProps.stream().map(itemClassPropMapTypes::get).collect(Collectors.toSet());
                    itemClassTypeProps.retainAll(checkedNodeIds);
                    checkFields.addAll(itemClassTypeProps);
                }
            }
            // checkedTreeNode stays empty when the cached root has no children, so the loop below
            // then changes nothing.
            checkNodes(children, checkFields, checkedTreeNode);
        }
        for (TreeNode treeNode : checkedTreeNode) {
            treeView.checkNode(treeNode);
            // Fires the check event as if the user had ticked the node, then disables the node so
            // it cannot be unticked.
            treeView.treeNodeCheck(treeNode.getParentid(), treeNode.getId(), true);
            treeNode.setDisabled(true);
            treeView.updateNode(treeNode);
        }
        //处理归类标准必录进行置灰
        dealItemClassTypePropMustInput(view);
        //锁定更新的条件字段
        lockMustInputField(view, mustInputField);
    }

    /**
     * Only update-type imports lock the mandatory rows; for other import types the call returns at
     * once.
     */
    public static void lockMustInputField(IFormView view, String mustInputField){
        String importType = (String)view.getParentView().getModel().getValue("importtype");
        boolean isUpdateType = OprCategory.isUpdate(importType);
        if(!isUpdateType){
            return;
        }
        DynamicObjectCollection dynColl = view.getModel().getEntryEntity("treeentryentity");
        if(!ObjectUtils.isEmpty(dynColl)){
            // Rows whose field number is among the mandatory fields get their "ismustinput" and
            // "isimport" cells disabled, by row index.
            List<String> checkFields =Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
            for(int i=0;i < dynColl.size();++i){
                DynamicObject dyn = dynColl.get(i);
                String fieldNumber = (String)dyn.get("fieldnumber");
                if(checkFields.contains(fieldNumber)){
                    view.setEnable(Boolean.FALSE, i, new String[]{"ismustinput", "isimport"});
                }
            }
        }
    }

    /**
     * 处理归类标准勾选字段的是否必录进行置灰
     * @param view FormView对象
     */
    public void dealItemClassTypePropMustInput(IFormView view) {
        DynamicObjectCollection collection = view.getModel().getEntryEntity("treeentryentity");
        // The mapping is used through keySet right away, so MethodUtil must return a non-null map
        // here.
        Map<String, String> itemClassPropMapTypes = MethodUtil.itemClassPropMapTypes(mainEntityNumber);
        Set<String> itemClassPropIds = itemClassPropMapTypes.keySet();
        // Collects the type fields of item-class fields whose rows are marked mandatory.
        List<String> itemClassTypePropMustInputIds = collection.stream().filter(item ->
                itemClassPropIds.contains(item.getString("fieldnumber")) && item.getBoolean("ismustinput")).
                map(item -> itemClassPropMapTypes.get(item.getString("fieldnumber"))).
                collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(itemClassTypePropMustInputIds)) {
            for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
                DynamicObject dynamicObject = collection.get(rowNum);
                boolean isFieldNumber = itemClassTypePropMustInputIds.contains(dynamicObject.getString("fieldnumber"));
                // A type field's "ismustinput" cell is disabled only when its own row is also
                // mandatory; rows that are not mandatory stay editable.
                if (isFieldNumber && dynamicObject.getBoolean("ismustinput")) {
                    view.setEnable(Boolean.FALSE, rowNum, new String[]{"ismustinput"});
                }
            }
        }
    }

    /**
     * 刷新单据体字段树：根节点下只有所选单据体的节点
     *
     * @param entryEntityKey 单据体标识
     */
    public TreeNode reBuildWholeTree(boolean isImport, String searchText, boolean isInit, String entryEntityKey) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.mainEntityNumber);
        this.treeView.deleteAllNodes();
        // Same steps as the other overload, but the tree keeps only the node of the chosen entry
        // entity.
        TreeNode rootNode = this.buildEntryTreeNodes(mainType, isImport, searchText, isInit, entryEntityKey);
        this.treeView.addNode(rootNode);
        this.treeView.focusNode(rootNode);
        this.treeView.treeNodeClick("", rootNode.getId());
        // The filtered root is cached, so resetEdit later works only within this entry's fields.
        this.treeView.getView().getPageCache().put("rootNode", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(rootNode));
        return rootNode;
    }

    /**
     * 根据搜索框输入过滤单据体字段，返回true表示没有满足的字段
     */
    public boolean reBuildTreeBySearchKey(TreeView treeView, boolean isImport, String searchText, String entryEntityKey) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.mainEntityNumber);
        TreeNode rootNode = this.buildEntryTreeNodes(mainType, isImport, searchText, false, entryEntityKey);
        // allMatch is true for an empty child list, so a key that matches no entity also counts as
        // nothing found.
        boolean isEmpty = rootNode.getChildren().stream().allMatch(child -> CollectionUtils.isEmpty(child.getChildren()));
        if(isEmpty) {
            treeView.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", HiesCommonRes.EntityTreeServiceHelper_1.resId(), "hrmp-hies-common"));
        } else {
            treeView.deleteAllNodes();
            treeView.addNode(rootNode);
            treeView.focusNode(rootNode);
            treeView.treeNodeClick("", rootNode.getId());
        }
        return isEmpty;
    }

    /**
     * 构建单据体字段树：实体字段树只保留单据体节点
     */
    public TreeNode buildEntryTreeNodes(MainEntityType mainEntityType, boolean isImport, String searchText, boolean isInit, String entryEntityKey) {
        // Builds the full tree first, so index numbers come from the whole tree and can have gaps
        // once other entities are removed.
        TreeNode rootNode = this.buildEntityTreeNodes(mainEntityType, isImport, searchText, isInit, Lists.newArrayListWithExpectedSize(16));
        // Entity node ids are entity names, so only the node whose name equals entryEntityKey is
        // kept, or none if nothing matches.
        List<TreeNode> entryNodes = rootNode.getChildren() == null ? new ArrayList<>() : rootNode.getChildren().stream()
                .filter(node -> node.getId().equals(entryEntityKey)).collect(Collectors.toList());
        rootNode.setChildren(entryNodes);
        return rootNode;
    }
}
