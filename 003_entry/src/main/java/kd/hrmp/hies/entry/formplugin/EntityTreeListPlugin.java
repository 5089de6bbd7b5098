/*
 * Configures which fields of one main entity go into an import template, using a field tree on the
 * left and the tree entry grid "treeentryentity" on the right, and mirrors every change into the
 * parent view's "tpltreeentryentity" entry. initialize must run first: it reads the main entity
 * from the "entityId" custom parameter and builds the EntityTreeServiceHelper that every later
 * rebuild, check reset and edit reset goes through. Checking a node flows through treeNodeCheck
 * into checkTreeNode, which updates the entry rows through TemplateFormCommonUtil and then writes
 * the checked-node set back to the page cache. That cache also holds the serialized tree under
 * "rootNode" and the node to refocus under "focusNode". Multi-category basedata fields are tied to
 * their category-type field, and fields that carry a backend default value need a confirmation
 * round trip through confirmCallBack before they are checked.
 */
package kd.hrmp.hies.entry.formplugin;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hr.hies.common.constant.TemplateConfConst;
import kd.hr.hies.common.util.EntityTreeServiceHelper;
import kd.hrmp.hies.entry.common.util.TemplateFormCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Tree-list plugin that also listens for tree node checks itself; it reads the shared constants
 * through the TemplateConfConst interface.
 */
public class EntityTreeListPlugin extends StandardTreeListPlugin implements TreeNodeCheckListener, TemplateConfConst {

    /**
     * Key of the field tree control; the search handler refreshes this control after rebuilding
     * the tree.
     */
    public static final String TREEVIEW = "treeviewap";
    /**
     * Key of the search box, which afterBindData disables when the form is opened in view status.
     */
    public static final String SEARCHAP = "searchap";
    /**
     * Used in two ways: as the prefix of confirm callback ids built as
     * "confirmcallback_save:<field numbers>" (confirmCallBack matches them with contains and reads
     * the part after the colon), and as the close callback id of the custom field form handled in
     * closedCallBack.
     */
    private static final String CONFIRMCALLBACK_SAVE = "confirmcallback_save";
    /**
     * Close callback id of the detail-field picker opened by showAllFieldF7; closedCallBack writes
     * the picked names and values back to the selected row.
     */
    private static final String CONFIRMCALLBACK_SELECTBDFIELD = "confirmcallback_selectbdfield";
    // 维护表单中子实体的字段标识 字符串+空格，每次维护自定义字段时自增
    private static final String CUSFIELD_FIELDNUMBER = " ";

    /**
     * Page cache key that records whether the tree is showing search results; the search handler
     * stores the strings "true" or "false".
     */
    String PAGECACHE_SEARCH_MODE_KEY = "lefttree_search_mode";
    /**
     * Created in initialize for the tree control and main entity; every tree rebuild,
     * checked-state reset and grid edit reset goes through it.
     */
    private EntityTreeServiceHelper treeHelper;
    /**
     * Number of the main entity being configured, taken from the "entityId" custom parameter; used
     * for metadata lookups and as the childentity of custom field rows.
     */
    private String mainEntityNumber;

    @Override
    public void registerListener(EventObject e) {
        // The framework's own listeners must be registered before the extra click listener is
        // added.
        super.registerListener(e);
        // Without this click listener beforeClick never fires for the sheetbdfieldnames cell, and
        // the detail-field picker cannot open.
        this.addClickListeners("sheetbdfieldnames"); //绑定按钮 查看按钮点击事件
    }

    /**
     * Copies a changed grid value from row `row` of this view into the matching row(s) of the
     * parent's "tpltreeentryentity". Rows are matched first by cusfieldid, the id that createEntry
     * gives to both the child row and the parent row. Only when no parent row has that id does it
     * fall back to custom field rows of the same childentity whose fieldnumber equals oldValue.
     * Example: renaming a custom field from " " to "age" updates the parent row with the same
     * cusfieldid, or else every custom row of that entity whose fieldnumber is " ".
     */
    public static void updateParentEntry(IFormView view, int row, String property, Object newValue, Object oldValue) {
        DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity",  row);
        String entityId = rowEntity.getString("childentity");
        long cusfieldid = rowEntity.getLong("cusfieldid");
        IDataModel parentModel = view.getParentView().getModel();
        DynamicObjectCollection entryEntity = parentModel.getEntryEntity("tpltreeentryentity");
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        boolean isInit = false;
        // A second iterator over the same collection, so the id pass can run without using up the
        // iterator kept for the fallback pass.
        Iterator<DynamicObject> idIterator = parentModel.getEntryEntity("tpltreeentryentity").iterator();
        boolean isTarget = false;
        while (idIterator.hasNext()){
            DynamicObject next = idIterator.next();
            boolean isTargetId = next.getLong("cusfieldid") == cusfieldid;
            if (isTargetId){
                // Every row whose cusfieldid matches is updated, because the loop does not stop at
                // the first hit.
                Object current = next.get(property);
                // Multilingual values are copied as the whole locale string from this view's row
                // rather than as newValue, so that all languages are carried over.
                if(current instanceof OrmLocaleValue) {
                    ILocaleString localeString = rowEntity.getLocaleString(property);
                    next.set(property, localeString);
                }else{
                    // 增加beginInit, 去除druleEdit弹框
                    parentModel.beginInit();
                    next.set(property, newValue);
                    parentModel.endInit();
                }
                isInit = true;
                isTarget = true;
            }
        }
        // Fallback match for rows that share no cusfieldid with this row. It compares against
        // oldValue, because by this point a renamed fieldnumber already holds newValue in this
        // view.
        if (!isTarget) {
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                boolean isEntityId = entityId.equals(next.getString("childentity"));
                boolean isCusField = next.getBoolean("iscusfield");
                boolean isFieldNumber = next.getString("fieldnumber").equals(oldValue);

                // The non-short-circuit & evaluates all three conditions for every row, including
                // the fieldnumber comparison.
                if (isCusField & isEntityId & isFieldNumber) {
                    // 增加beginInit, 去除druleEdit弹框
                    parentModel.beginInit();
                    next.set(property, newValue);
                    parentModel.endInit();
                    isInit = true;
                }
            }
        }
        // The parent entry is changed on the server side only, so the parent must be redrawn and
        // its actions pushed to the client through this view.
        view.getParentView().updateView("tpltreeentryentity");
        view.sendFormAction(view.getParentView());
    }

    @Override
    public void initialize() {
        super.initialize();
        // The "entityId" custom parameter passed by the opener decides which entity's fields the
        // tree shows.
        String mainEntityNumber = this.getView().getFormShowParameter().getCustomParam("entityId");
        this.mainEntityNumber = mainEntityNumber;
        TreeView treeView = this.getTreeView();
        this.treeHelper = new EntityTreeServiceHelper(treeView, mainEntityNumber);
        // Registers this plugin to receive the check events that treeNodeCheck handles.
        treeView.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        Boolean isImport = view.getFormShowParameter().getCustomParam("isImport");
        // Builds the full tree with no search text, using the "isImport" custom parameter. The
        // same root node then seeds the cached checked-node map and the helper's stored root
        // before the checked state and grid edit state are restored from the view.
        TreeNode treeNode = treeHelper.reBuildWholeTree(isImport, "", true, TemplateFormCommonUtil.getEntryEntityKey(view));
        // 初始化缓存checked节点Map
        treeHelper.initCheckedNodeMap(view, treeNode);
        treeHelper.setRootNode(treeNode); // 置顶时提取 根节点还是刚加载时的数据
        treeHelper.resetCheckedNode(view);
        // 编辑位数存在问题,需要收起节点
        this.treeHelper.resetEdit(view);
        TreeEntryGrid entryGrid = this.getView().getControl("treeentryentity");
        // 编辑位数有异常, 暂时修复
        entryGrid.setCollapse(false);

        // 查看状态
        String operationStatus = getView().getFormShowParameter().getCustomParam("operationStatus");
        // In view status the search box is disabled; in every other status it is enabled.
        this.getView().setEnable(!OperationStatus.VIEW.toString().equals(operationStatus) , new String[]{"searchap"});

        // 通过缓存的数据控制锁住树节点操作
        boolean isTreeLock = OperationStatus.VIEW.toString().equals(operationStatus) ;
        // A non-blank "treeLockFlag" in the parent page cache overrides the view-status rule: "Y"
        // locks the tree, and any other non-blank value unlocks it even in view status.
        String treeLockFlag = getView().getParentView().getPageCache().get("treeLockFlag");
        if(StringUtils.isNotBlank(treeLockFlag)){
            isTreeLock = "Y".equals(treeLockFlag);
            // The operation column is hidden only when the flag decided the lock; in view status
            // without a flag it stays visible.
            getView().setVisible(!isTreeLock, "operationcolumnap");
        }

        TreeNode treeNodeRoot = treeHelper.getRootNode();
        // The lock or unlock is applied to the root and then, through updateChildNodes, to every
        // descendant.
        treeNodeRoot.setDisabled(isTreeLock);
        List<TreeNode> children = treeNodeRoot.getChildren();
        updateChildNodes(children, isTreeLock);
    }

    /**
     * Depth-first walk that sets the disabled flag on each node and its subtree. A null or empty
     * child list ends the recursion for that branch.
     */
    private void updateChildNodes(List<TreeNode> nodes, boolean flag){
        if(!CollectionUtils.isEmpty(nodes)){
            nodes.forEach(node -> {
                node.setDisabled(flag);
                List<TreeNode> children = node.getChildren();
                updateChildNodes(children, flag);
            });
        }
    }

    /**
     * Rebuilds the tree for the search text and records in the page cache whether the tree is in
     * search mode.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // The search rebuilds the tree with the template type the tab was opened with.
        Boolean isImport = this.getView().getFormShowParameter().getCustomParam("isImport");
        String searchText = evt.getText();
        IFormView view = this.getView();
        // Empty search text restores the whole tree. The checked state is reset again because the
        // rebuild replaces the nodes the client was showing.
        if (HRStringUtils.isEmpty(searchText)) {
            // 搜索为空，不需要进入状态态，数据重置，勾选状态重置，
            treeHelper.reBuildWholeTree(isImport, searchText, false,TemplateFormCommonUtil.getEntryEntityKey(view));
            treeHelper.resetCheckedNode(view);
            this.getPageCache().put(PAGECACHE_SEARCH_MODE_KEY, "false");
            view.updateView(TREEVIEW);
        } else {
            TreeView treeView = this.getTreeView();
            // With text, the helper rebuilds the tree filtered by the search key. Only when it
            // returns false are the checks reset, search mode stored as "true" and the tree
            // refreshed here; when it returns true this method does nothing further.
            boolean flag = treeHelper.reBuildTreeBySearchKey(treeView, isImport, searchText, TemplateFormCommonUtil.getEntryEntityKey(view));
            // 若搜索数据存在勾选数据重置勾选
            if (!flag) {
                treeHelper.resetCheckedNode(view);
                this.getPageCache().put(PAGECACHE_SEARCH_MODE_KEY, "true");
                view.updateView(TREEVIEW);
            }
        }
    }

    /**
     * Handles a check or uncheck on any tree node. It loads the checked set from the page cache,
     * updates it through the select-all branch or checkTreeNode, and writes it back. It then
     * restores focus and, for update-type imports, locks the grid cells of must-input fields.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        // The checked set is read from the page cache, changed in place by the calls below, and
        // stored again after the branch.
        Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(this.getView());
        String nodeId = (String) event.getNodeId();
        Boolean checked = event.getChecked();
        // Node 1010 acts as select-all over the level-3 nodes. Each id is split on dots and the
        // last segment is taken as the field number (field node ids are the bare field number).
        if ("1010".equals(nodeId)) {    // 全选或全不选，只操作第一节点
            // The cached "rootNode" JSON is the tree to walk. Only level-3 nodes (children of the
            // root's children) are passed to updateEntryField, with the same checked flag as node
            // 1010.
            TreeNode rootNode = SerializationUtils.fromJsonString(this.getView().getPageCache().get("rootNode"), TreeNode.class);
            List<TreeNode> childrenLv2 = rootNode.getChildren();
            for (TreeNode child : childrenLv2) {
                List<TreeNode> childrenLv3 = child.getChildren();
                for (TreeNode treeNode : childrenLv3) {
                    String[] split = treeNode.getId().split("\\.");
                    String entityNubmer = split[0];
                    String fieldNubmer = split[split.length - 1];
                    Integer dataRuleDepth = (Integer) treeNode.getData();
                    TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, this.getView(), this.mainEntityNumber, fieldNubmer, checked);
                }
            }
        } else {
            // 勾选处理
            checkTreeNode(this.getView(), checkedNode, nodeId, checked);
        }
        // The cache is written even when checkTreeNode returned early, for example while a
        // default-value confirmation is pending.
        EntityTreeServiceHelper.putCheckedNodeToCache(this.getView(), checkedNode);
        TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView());


        // 恢复节点 勾选后不改变树节点焦点
        String focusNodeStr = this.getView().getPageCache().get("focusNode");
        // checkTreeNode stores the node to refocus under "focusNode"; refocusing it keeps the
        // tree's focus where it was before the check.
        if (StringUtils.isNotBlank(focusNodeStr)) {
            TreeNode focusNode = SerializationUtils.fromJsonString(focusNodeStr, TreeNode.class);
            this.getTreeView().focusNode(focusNode);
        }

        IFormView parentView = this.getView().getParentView();
        IDataModel dataModel = parentView.getModel();
        // The import type is read from the parent model's "importtype" field; OprCategory.isUpdate
        // decides whether the must-input rule applies.
        String importType = (String)dataModel.getValue("importtype");

        //如果导入方式为新增或新增更新，那无需处理“必填”项的逻辑
        boolean isUpdateType = OprCategory.isUpdate(importType);
        if(!isUpdateType){
            return;
        }

        // Must-input fields come from the parent model as one comma-separated string, e.g.
        // "number,name" gives ["number","name"]. This split does not trim the pieces.
        String mustInputField = TemplateFormCommonUtil.getEntityMustInputField(dataModel, mainEntityNumber);
        List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
        DynamicObjectCollection dynColl = this.getView().getModel().getEntryEntity("treeentryentity");
        //如果更新字段对应配置项包含主entity想要更新字段的“必填”入参字段，则也要黑掉
        if(!ObjectUtils.isEmpty(dynColl)){
            for(int i = 0; i < dynColl.size(); i++){
                DynamicObject dyn = dynColl.get(i);
                String fieldNumber = (String) dyn.get("fieldnumber");
                if(checkFields.contains(fieldNumber)){
                    // For each grid row whose fieldnumber is must-input, the ismustinput and
                    // isimport cells of that row are disabled.
                    this.getView().setEnable(Boolean.FALSE, i, "ismustinput", "isimport");
                }
            }
        }
    }

    /**
     * Looks in the cached tree for a level-2 node with id nodeId and returns a child of it that
     * carries the same id. It returns null when no level-2 node matches or that node has no child
     * with the same id.
     */
    public TreeNode getTreeNodeById(String nodeId) {
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getView().getPageCache().get("rootNode"), TreeNode.class);
        List<TreeNode> childrenLv2 = rootNode.getChildren();
        for (TreeNode child : childrenLv2) {
            String id = child.getId();
            if (id.equals(nodeId)) {
                List<TreeNode> childrenLv3 = child.getChildren();
                for (TreeNode treeNode : childrenLv3) {
                    if (nodeId.equals(treeNode.getId())) {
                        return treeNode;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Recursively collects every node whose id equals targetNodeId into targetNode, in depth-first
     * order. Only nodes with a null child list are compared; a node with any child list, even an
     * empty one, is only descended into. Callers depend on the append order: after searching the
     * field and then its type field, index 0 is the field node and index 1 is the type node.
     */
    public void search(TreeNode treeNode, String targetNodeId, List<TreeNode> targetNode) {
        for (TreeNode node : treeNode.getChildren()) {
            if(node.getChildren() != null) {
                search(node, targetNodeId, targetNode);
            }else {
                if(node.getId().equals(targetNodeId)) {
                    targetNode.add(node);
                }
            }
        }
    }

    /**
     * Applies a single node check. A nodeId that is one of the main entity's entities is treated
     * as a group node, and its field children are checked or unchecked together. Any other id is a
     * field number, handled separately for checking and unchecking. Multi-category basedata fields
     * pull in their type field. Each branch caches the node to refocus, and deleteParentNode runs
     * only when no branch returned early.
     */
    private void checkTreeNode(IFormView view, Set<TreeNode> checkedNode, String nodeId, Boolean checked) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.mainEntityNumber);
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        // 子节点的勾选
        EntityType entityType = allEntities.get(nodeId);
        // getAllEntities returns null for ids that are not entities, so a null entityType means
        // the node is a single field and its id is the field number.
        if (Objects.isNull(entityType)) {
            String fieldNumber = nodeId;
            if (Boolean.TRUE.equals(checked)) {
                // 默认值处理
                if (isDefField(fieldNumber)) {
                    String message = String.format(Locale.ROOT, ResManager.loadKDString("字段【%s】已配置后台默认值，若配置为导入字段会清空后台默认值，确认此操作？", HiesEntryRes.EntityTreeListPlugin_2.resId(),
                            "hrmp-hies-entry"), fieldNumber);
                    // The check is not applied yet. The field number travels in the callback id,
                    // for example "confirmcallback_save:age", and confirmCallBack either applies
                    // it on Yes or unchecks the node on No.
                    view.showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRMCALLBACK_SAVE + ":" + fieldNumber, this));
                    return;
                }

                String entityNumber = this.mainEntityNumber;
                TreeNode rootNode = SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"), TreeNode.class);
                List<TreeNode> nodes = new ArrayList<>();
                // Finds the leaf for this field in the cached tree; nodes.get(0) below is that
                // leaf.
                search(rootNode, nodeId, nodes);

                Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
                IDataEntityProperty property = allFields.get(fieldNumber);
                // A multi-category basedata field needs its category-type field in the template as
                // well. The type field's node is appended to the same list, so a found pair has
                // exactly two entries.
                if (property instanceof ItemClassProp) {
                    // 多级类别基础资料
                    String typePropFieldNumber = ((ItemClassProp) property).getTypePropName();
                    // 查找基础资料对应多级类别基础资料类型字段
                    search(rootNode, typePropFieldNumber, nodes);
                    // A size other than 2 means the type field is not among the tree's selectable
                    // leaves (or matched more than once), so the user is told to make the type
                    // field importable and nothing is updated.
                    if (nodes.size() != 2) {
                        property = allFields.get(typePropFieldNumber);
                        String message = String.format(Locale.ROOT, ResManager.loadKDString("字段【%1$s】为多类别基础资料，请将其关联基础资料类型【%2$s】配置为可引入",
                                HiesEntryRes.EntityTreeListPlugin_5.resId(), "hrmp-hies-entry"), fieldNumber,
                                property.getName());
                        view.showTipNotification(message);
                        return;
                    }
                    // The type field is checked and written to the grid only if it is not already
                    // checked, so a second basedata field that shares the type does not update it
                    // twice.
                    boolean isTypeFieldChecked = checkedNode.stream().anyMatch(item -> item.getId().equals(typePropFieldNumber));
                    TreeView treeView = this.getTreeView();
                    TreeNode treeNode = nodes.get(1);
                    if (!isTypeFieldChecked) {
                        treeView.checkNode(treeNode);
                        TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, view, entityNumber, typePropFieldNumber, checked);
                    }
                    // The type node stays disabled while the basedata field is checked, so it
                    // cannot be unchecked on its own.
                    treeNode.setDisabled(true);
                    treeView.updateNode(treeNode);
                    TemplateFormCommonUtil.updateEntryField(checkedNode, nodes.get(0), view, entityNumber, fieldNumber, checked);
                    // dealItemClassTypePropMustInput is called only after both the type field and
                    // the field have been written to the grid.
                    treeHelper.dealItemClassTypePropMustInput(view);
                } else {
                    TemplateFormCommonUtil.updateEntryField(checkedNode, nodes.get(0), view, entityNumber, fieldNumber, checked);
                }
                // Caching the field leaf lets treeNodeCheck refocus it after the client redraw.
                this.getView().getPageCache().put("focusNode", SerializationUtils.toJsonString(nodes.get(0)));
            } else {
                String entityNumber = this.mainEntityNumber;
                TreeNode rootNode = SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"), TreeNode.class);
                List<TreeNode> nodes = new ArrayList<>();
                search(rootNode, nodeId, nodes);

                Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
                IDataEntityProperty property = allFields.get(fieldNumber);
                if (property instanceof ItemClassProp) {
                    // 多级类别基础资料
                    String typePropFieldNumber = ((ItemClassProp) property).getTypePropName();
                    // 查找基础资料对应多级类别基础资料类型字段
                    search(rootNode, typePropFieldNumber, nodes);
                    if (nodes.size() != 2) {
                        property = allFields.get(typePropFieldNumber);
                        String message = String.format(Locale.ROOT, ResManager.loadKDString("字段【%1$s】为多类别基础资料，请将其关联基础资料类型【%2$s】配置为可引入",
                                HiesEntryRes.EntityTreeListPlugin_5.resId(), "hrmp-hies-entry"), fieldNumber,
                                property.getName());
                        view.showTipNotification(message);
                        return;
                    }
                    String entityMustInputField = TemplateFormCommonUtil.getEntityMustInputField(this.getView().getParentView().getModel(), this.mainEntityNumber);
                    List<String> mustInputFieldList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(entityMustInputField);
                    if (!mustInputFieldList.contains(typePropFieldNumber)) {
                        TreeView treeView = this.getTreeView();
                        TreeNode treeNode = nodes.get(1);
                        treeNode.setDisabled(false);
                        treeView.updateNode(treeNode);
                    }
                    // Only the basedata field is written as unchecked; the type field keeps its
                    // checked grid row.
                    TemplateFormCommonUtil.updateEntryField(checkedNode, nodes.get(0), view, entityNumber, fieldNumber, checked);
                    treeHelper.dealItemClassTypePropMustInput(view);
                } else {
                    TemplateFormCommonUtil.updateEntryField(checkedNode, nodes.get(0), view, entityNumber, fieldNumber, checked);
                }
                this.getView().getPageCache().put("focusNode", SerializationUtils.toJsonString(nodes.get(0)));
            }
        } else { // 父节点的勾选
            // Group node: every field under the matching level-2 node is handled, but
            // default-value fields are left for the confirmation dialog and must-input fields are
            // left unchanged.
            List<String> toCheckDefField = Lists.newArrayListWithExpectedSize(16);
            TreeNode rootNode = SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"), TreeNode.class);
            List<TreeNode> childrenLv2 = rootNode.getChildren();
            for (TreeNode child : childrenLv2) {
                String id = child.getId();
                if (id.equals(nodeId)) {
                    List<TreeNode> childrenLv3 = child.getChildren();
                    for (TreeNode treeNode : childrenLv3) {
                        String fieldNumber = treeNode.getId();
                        if(isDefField(fieldNumber)) {
                            toCheckDefField.add(fieldNumber);
                        }
                    }
                }
            }

            // 检查默认值处理
            if (Boolean.TRUE.equals(checked) && CollectionUtils.isNotEmpty(toCheckDefField)) {
                // All default-value fields of the group share one confirmation, e.g. "a" and "b"
                // give the callback id "confirmcallback_save:a,b". The method does not return
                // here, so the other fields of the group are still updated at once.
                String fieldNumber = Joiner.on(",").join(toCheckDefField);
                String message = String.format(Locale.ROOT, ResManager.loadKDString("字段【%s】已配置后台默认值，若配置为导入字段会清空后台默认值，确认此操作？", HiesEntryRes.EntityTreeListPlugin_2.resId(),
                        "hrmp-hies-entry"), fieldNumber);
                view.showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRMCALLBACK_SAVE + ":" + fieldNumber, this));
            }

            // The keys of this map are the category-type fields of the main entity; checking a
            // group locks those type nodes and unchecking it unlocks and unchecks them.
            Map<String, Set<String>> itemClassTypePropMapProps = MethodUtil.itemClassTypePropMapProps(this.mainEntityNumber);
            Set<String> itemClassTypePropMapPropKeys = itemClassTypePropMapProps.keySet();
            // 检查必填基础资料类型字段
            String entityMustInputField = TemplateFormCommonUtil.getEntityMustInputField(this.getView().getParentView().getModel(), this.mainEntityNumber);
            // Trimmed and empty-free list, so "a, b," gives ["a","b"].
            List<String> mustInputFieldList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(entityMustInputField);

            // Stays null when no level-2 node has the clicked id, and that null is then cached as
            // the focus node.
            TreeNode focusNode = null;
            for (TreeNode child : childrenLv2) {
                String id = child.getId();
                if (id.equals(nodeId)) {
                    focusNode = child;
                    List<TreeNode> childrenLv3 = child.getChildren();
                    for (TreeNode treeNode : childrenLv3) {
                        String fieldNumber = treeNode.getId();
                        // Skipping must-input fields keeps their checked state as it was, whatever
                        // the group check does.
                        if (isDefField(fieldNumber) || mustInputFieldList.contains(fieldNumber)) {    //默认值字段和必填字段都略过
                            continue;
                        }
                        // 更新入参字段的状态
                        TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, this.getView(), this.mainEntityNumber, fieldNumber, checked);
                        // Fields that are not category-type fields need only the grid update
                        // above.
                        if (!itemClassTypePropMapPropKeys.contains(fieldNumber)) {
                            continue;
                        }
                        // When a group is checked, its type nodes are checked with it and then
                        // locked, the same as when a basedata field pulls in its type.
                        if (checked) {
                            TreeView treeView = this.getTreeView();
                            treeNode.setDisabled(true);
                            treeView.updateNode(treeNode);
                        } else {
                            //父节点勾选情况下进行批量取消勾选，需要释放非“必填”项的多类别基础资料
                            if(!mustInputFieldList.contains(fieldNumber)) {
                                // On a group uncheck, type nodes are unlocked and unchecked in the
                                // tree as well as in the grid.
                                TreeView treeView = this.getTreeView();
                                treeNode.setDisabled(false);
                                treeView.uncheckNode(treeNode.getId());
                                treeView.updateNode(treeNode);
                            }
                        }
                    }
                }
            }
            // dealItemClassTypePropMustInput runs once for the whole group after all of its fields
            // are processed.
            treeHelper.dealItemClassTypePropMustInput(view);
            // 勾选数据之后，界面发生交互，焦点就会发生变更，这里需要定位焦点信息
            this.getView().getPageCache().put("focusNode", SerializationUtils.toJsonString(focusNode));
        }
        // Runs after every branch that did not return early.
        TemplateFormCommonUtil.deleteParentNode(view);
    }

    /**
     * 是否为默认值设置字段根据缓存字段判断
     */
    private boolean isDefField(String fieldNumber) {
        // Reads the deffieldnumber column of every "cusfieldentryentity" row on each call, so
        // fields that have a default value are known from the current model rather than from a
        // saved copy.
        Set<String> fieldNumberList = TemplateFormCommonUtil.getAllListIdSet(this.getModel(), "cusfieldentryentity", "deffieldnumber");
        return fieldNumberList.contains(fieldNumber);
    }

    /**
     * Ends the default-value confirmation started by checkTreeNode. Yes applies each listed
     * field's check and drops its default value; No unchecks the listed nodes so the tree matches
     * the unchanged grid.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // contains also accepts ids that carry field numbers after the prefix and colon.
        if (callBackId.contains(CONFIRMCALLBACK_SAVE)) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                IFormView view = this.getView();
                if (view != null) {
                    // The part after the colon is the comma-joined field list, e.g.
                    // "confirmcallback_save:a,b" gives ["a","b"].
                    String[] split = callBackId.split(":");
                    String fieldStr = split[1];
                    String[] fieldList = fieldStr.split(",");
                    for (String fieldNumber : fieldList) {
                        TreeNode treeNode = getTargetNode(fieldNumber);
                        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("cusfieldentryentity");
                        Iterator<DynamicObject> iterator = entryEntity.iterator();
                        // i counts rows while scanning; targetIndex keeps the index of the row
                        // whose deffieldnumber matches this field.
                        int i = 0;
                        int targetIndex = 0;
                        while (iterator.hasNext()) {
                            DynamicObject dynamicObject = iterator.next();
                            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("deffieldnumber"));
                            if (isFieldNumber) {
                                targetIndex = i;
                                Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(view);
                                // The check deferred by checkTreeNode is applied now, with checked
                                // fixed to true.
                                TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, view, mainEntityNumber, fieldNumber, true);
                                // 更新子表单缓存默认值
                                TemplateFormCommonUtil.updateParentEntry(view , this.mainEntityNumber, fieldNumber, "defvalprop", "");
                                TemplateFormCommonUtil.refreshChildEntryFieldDisplay(view);
                                break;
                            }
                            i++;
                        }
                        // Removing the "cusfieldentryentity" row means isDefField no longer
                        // reports this field, so later checks do not ask again.
                        view.getModel().deleteEntryRow("cusfieldentryentity", targetIndex);
                    }
                    // The edit state is reset once, after all listed fields have been processed.
                    this.treeHelper.resetEdit(view);
                }
            } else {
                IFormView view = this.getView();
                if (view != null) {
                    String[] split = callBackId.split(":");
                    String fieldStr = split[1];
                    String[] fieldList = fieldStr.split(",");
                    // Only the tree nodes are unchecked; the grid was never changed for these
                    // fields because checkTreeNode returned before updating it.
                    for (String nodeId : fieldList) {
                        getTreeView().uncheckNode(nodeId);
                    }
                }
            }
        }
    }

    /**
     * Finds the tree node for one field number in the cached tree through
     * EntityTreeServiceHelper.checkNodes.
     */
    private TreeNode getTargetNode(String fieldNumber) {
        String rootNodeStr = this.getView().getPageCache().get("rootNode");
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
        List<TreeNode> children = rootNode.getChildren();
        List<String> fieldNumberList = Lists.newArrayList(fieldNumber);
        Set<TreeNode> treeNodeList = Sets.newHashSetWithExpectedSize(1);
        EntityTreeServiceHelper.checkNodes(children, fieldNumberList, treeNodeList);
        // Optional.get throws NoSuchElementException when no node matched the field number.
        return treeNodeList.stream().findFirst().get();
    }

    /**
     * Same lookup as getTargetNode for several field numbers at once; the result is built from a
     * HashSet, so its order is not the order of the input list.
     */
    private List<TreeNode> getTargetNodeList(List<String> fieldNumberList) {
        String rootNodeStr = this.getView().getPageCache().get("rootNode");
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
        List<TreeNode> children = rootNode.getChildren();
        Set<TreeNode> treeNodeList = Sets.newHashSetWithExpectedSize(1);
        EntityTreeServiceHelper.checkNodes(children, fieldNumberList, treeNodeList);
        return Lists.newArrayList(treeNodeList);
    }

    private void checkChildren(String nodeId, Boolean checked, TreeNode rootNode) {
        String parentId = rootNode.getParentid();
        if (parentId.equals(nodeId)) {
            List<TreeNode> children = rootNode.getChildren();
            for (TreeNode treeNode : children) {
                checkChildren(treeNode.getId(), checked, treeNode);
            }
        }
    }

    /**
     * The tree control, looked up by the same key as TREEVIEW.
     */
    private TreeView getTreeView() {
        return this.getView().getControl("treeviewap");
    }

    /**
     * Cancels any grid operation when the first selected row is not a field row (isfield false),
     * for example an entity group row. With no selection the operation goes ahead.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        this.getView().getParentView().getModel();

        EntryGrid entryentity = this.getControl("treeentryentity");
        int[] selectRows = entryentity.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            int rowNum = selectRows[0];
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
            boolean isField = dynamicObject.getBoolean("isfield");
            // Only field rows can be the target of new, delete or move operations.
            if (!isField) {
                args.setCancel(true);
            }
        }
    }

    /**
     * Runs the grid-side work for the new, delete and move operations. Nothing is done in view
     * status, and each branch ends by refreshing the child entry field display or redrawing the
     * parent.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        IFormView view = this.getView();
        IDataModel parentModel = this.getView().getParentView().getModel();

        // A tmpltype of "IMPT" (any case) makes the tree rebuild after a delete use the import
        // template rules.
        String tmpltype = (String) parentModel.getValue("tmpltype");
        boolean isImportTpl = "IMPT".equalsIgnoreCase(tmpltype);

        // 查看状态
        String operationStatus = getView().getFormShowParameter().getCustomParam("operationStatus");
        if (OperationStatus.VIEW.toString().equals(operationStatus))
            return;
        // 新增
        if (args.getOperateKey().equals("new")) {
            String cusFieldName = "";
            // The new custom field gets a number of spaces that no other row uses and an empty
            // name; createEntry inserts it below the selected row.
            String cusFieldNumber = this.getCusFieldNumber();
            this.createEntry(cusFieldNumber, cusFieldName);
        }// 删除
        else if (args.getOperateKey().equals("delete")) {
            EntryGrid entryentity = this.getControl("treeentryentity");
            // 获取选中行
            int[] selectRows = entryentity.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            int rowNum = selectRows[0];
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
            boolean isCusField = dynamicObject.getBoolean("iscusfield");
            String selectFieldNumber = dynamicObject.getString("fieldnumber");
            // 自定义字段
            if (isCusField) {
                // The cusfieldid is read before the row is deleted, so the parent row can still be
                // found by id.
                long cusFieldId = dynamicObject.getLong("cusfieldid");
                view.getModel().deleteEntryRow("treeentryentity", rowNum);
                // 删除模版
                int fieldIndex = this.getParentEntryIndex(this.mainEntityNumber, selectFieldNumber, cusFieldId);
                parentModel.deleteEntryRow("tpltreeentryentity", fieldIndex);
                this.treeHelper.resetEdit(this.getView());
                view.getParentView().updateView("tpltreeentryentity");
                view.sendFormAction(view.getParentView());
            } else {
                // 判断是否为必填项
                String entityMustInputField = TemplateFormCommonUtil.getEntityMustInputField(this.getView().getParentView().getModel(), this.mainEntityNumber);
                // A must-input field is used as the unique replacement key for the data, so
                // deleting it is refused.
                List<String> mustInputFieldList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(entityMustInputField);
                if (mustInputFieldList.contains(selectFieldNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该字段作为数据唯一替换值，不可删除。", HiesEntryRes.EntityTreeListPlugin_3.resId(),
                            "hrmp-hies-entry"));
                    return;
                }
                // Fields referenced by a default-value formula cannot be deleted until that
                // reference is removed.
                Set<String> formulaRelFieldNumbers = MethodUtil.getFormulaRelFieldNumbers(this.mainEntityNumber, view);
                if (CollectionUtils.isNotEmpty(formulaRelFieldNumbers) && formulaRelFieldNumbers.contains(selectFieldNumber)) {
                    this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("字段【%1$s】被字段默认值公式关联，请取消关联后再进行删除。",
                            HiesEntryRes.EntityTreeListPlugin_6.resId(), "hrmp-hies-entry"), selectFieldNumber));
                    return;
                }
                // If the selected field is a category-type field, it cannot be deleted while any
                // basedata field that depends on it is still checked.
                Map<String, Set<String>> itemClassTypePropMapProps = MethodUtil.itemClassTypePropMapProps(this.mainEntityNumber);
                Set<String> relItemClassTypeProps = itemClassTypePropMapProps.get(selectFieldNumber);
                if (CollectionUtils.isNotEmpty(relItemClassTypeProps)) {
                    final Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(this.getView());
                    if (CollectionUtils.isNotEmpty(checkedNode)) {
                        Set<String> selectedNodeIds = checkedNode.stream().map(TreeNode::getId).collect(Collectors.toSet());
                        // retainAll narrows the dependent fields to those still checked. Example:
                        // a type field mapped to {itemA,itemB} with checked ids {itemB,x} leaves
                        // {itemB}, which is named in the tip.
                        relItemClassTypeProps.retainAll(selectedNodeIds);
                        if (CollectionUtils.isNotEmpty(relItemClassTypeProps)) {
                            this.getView().showTipNotification(String.format(Locale.ROOT , ResManager.loadKDString("请先删除多类别基础资料类型【%1$s】关联的多类别基础资料【%2$s】，再进行删除。",
                                            HiesEntryRes.EntityTreeListPlugin_9.resId(), "hrmp-hies-common") ,
                                    selectFieldNumber,  String.join(",", relItemClassTypeProps)));
                            return;
                        }
                    }
                }
                // Same field-and-type-node lookup as in checkTreeNode; the type node is index 1
                // when exactly two nodes are found.
                TreeNode rootNode = SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"), TreeNode.class);
                List<TreeNode> nodes = new ArrayList<>();
                search(rootNode, selectFieldNumber, nodes);

                MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.mainEntityNumber);
                Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
                IDataEntityProperty property = allFields.get(selectFieldNumber);
                if (property instanceof ItemClassProp) {

                    // 多级类别基础资料
                    String typePropFieldNumber = ((ItemClassProp) property).getTypePropName();
                    // 查找基础资料对应多级类别基础资料类型字段
                    search(rootNode, typePropFieldNumber, nodes);
                    if (nodes.size() != 2) {
                        property = allFields.get(typePropFieldNumber);
                        String message = String.format(Locale.ROOT, ResManager.loadKDString("字段【%1$s】为多类别基础资料，请将其关联基础资料类型【%2$s】配置为可引入",
                                HiesEntryRes.EntityTreeListPlugin_5.resId(), "hrmp-hies-entry"), selectFieldNumber,
                                property.getName());
                        view.showTipNotification(message);
                        return;
                    }
                    // When the deleted field is multi-category basedata, its type node is unlocked
                    // unless the type field is must-input.
                    if (!mustInputFieldList.contains(typePropFieldNumber)) {
                        TreeView treeView = this.getTreeView();
                        TreeNode treeNode = nodes.get(1);
                        treeNode.setDisabled(false);
                        treeView.updateNode(treeNode);
                    }
                }
                // The row is marked unchecked and not imported in both entries before it is
                // deleted, so the parent entry keeps the field's unchecked state after the grid
                // row is gone.
                DynamicObject dyn = view.getModel().getEntryEntity("treeentryentity").get(rowNum);
                dyn.set("ischecked",  false);
                dyn.set("isimport",  false);

                TemplateFormCommonUtil.updateParentEntry(view , dyn.getString("childentity"), selectFieldNumber, "ischecked", false);
                TemplateFormCommonUtil.updateParentEntry(view , dyn.getString("childentity"), selectFieldNumber, "isimport", false);
                // 处理界面干扰
                TemplateFormCommonUtil.cacheDisableEntry(view, selectFieldNumber, rowNum);
                // The grid row is deleted after cacheDisableEntry has recorded the field number
                // and row index.
                view.getModel().deleteEntryRow("treeentryentity", rowNum);
                // The tree is rebuilt with the template type from the parent model, and the
                // checked map, stored root, checked state and edit state are set up again in the
                // same order as in afterBindData.
                TreeNode treeNode = treeHelper.reBuildWholeTree(isImportTpl, "", false, TemplateFormCommonUtil.getEntryEntityKey(view));
                treeHelper.initCheckedNodeMap(this.getView(), treeNode);
                treeHelper.setRootNode(treeNode); // 置顶时提取 根节点还是刚加载时的数据
                treeHelper.resetCheckedNode(this.getView());
                // 编辑位数存在问题,需要收起节点
                this.treeHelper.resetEdit(this.getView());
            }
            TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView());
        }// 上下移动
        else if (args.getOperateKey().equals("moveentryup") || args.getOperateKey().equals("moveentrydown")) {
            // After a move, the edit state is reset and the field display refreshed.
            this.treeHelper.resetEdit(this.getView());
            TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView());
        }
    }

    /**
     * Builds the first unused custom field number out of spaces. Example: with rows " " and "  "
     * already present, the loop tests " ", then "  ", then returns "   ".
     */
    private String getCusFieldNumber() {
        String fieldNumber = CUSFIELD_FIELDNUMBER;
        StringBuilder sb = new StringBuilder();
        sb.append(fieldNumber);
        while (exsist(sb.toString())) {
            sb.append(CUSFIELD_FIELDNUMBER);
        }
        return sb.toString();
    }

    /**
     * Linear scan over the grid rows; returns true on the first row whose fieldnumber equals the
     * argument.
     */
    private boolean exsist(String fieldNumber) {
        boolean isExist = false;
        DynamicObjectCollection dynColl = this.getView().getModel().getEntryEntity("treeentryentity");
        for (DynamicObject dyn : dynColl) {
            String dynFieldNumber = dyn.getString("fieldnumber");
            if (fieldNumber.equals(dynFieldNumber)) {
                return true;
            }
        }
        return isExist;
    }

    /**
     * Adds a custom field row after the selected grid row and a matching row after the selected
     * field's row in the parent "tpltreeentryentity". Both rows get the same generated id as id
     * and cusfieldid, which is the link that updateParentEntry and getParentEntryIndex use. Does
     * nothing when no row is selected.
     */
    private void createEntry(String fieldNumber, String fieldName) {
        IFormView view = this.getView();
        IDataModel parentModel = this.getView().getParentView().getModel();

        String tmpltype = (String) parentModel.getValue("tmpltype");
        boolean isImportTpl = "IMPT".equalsIgnoreCase(tmpltype);

        EntryGrid entryentity = this.getControl("treeentryentity");
        // 获取选中行
        int[] selectRows = entryentity.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }

        // 新增自定义字段
        int rowNum = selectRows[0];
        String cusfieldName = ResManager.loadKDString("(自定义字段)", HiesEntryRes.EntityTreeListPlugin_0.resId(),
                "hrmp-hies-entry");

        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        // The id is generated for "tpltreeentryentity" and then shared by both the child row and
        // the parent row.
        Long id = DBServiceHelper.genLongIds("tpltreeentryentity", 1)[0];

        DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
        dynamicObject.set("id", id);
        dynamicObject.set("cusfieldid", id); // 自定义字段关联字段
        dynamicObject.set("fieldnumber", fieldNumber);
        dynamicObject.set("tplentityname", cusfieldName);
        dynamicObject.set("childentity", this.mainEntityNumber);
        dynamicObject.set("fieldname", fieldName);
        dynamicObject.set("isfield", true);
        dynamicObject.set("ischecked",  true);
        dynamicObject.set("iscusfield", true);
        dynamicObject.set("isimport",  true);
        dynamicObject.set("imptattr", "");
        // The new row copies pid from the selected row, so it sits under the same parent in the
        // tree grid.
        DynamicObject entity = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
        String selectFieldNumber = entity.getString("fieldnumber");
        dynamicObject.set("pid", entity.get("pid"));

        // Insert position is just below the selection, e.g. selected row 4 gives index 5.
        int newEntryIndex = ++rowNum;
        int newEntryRow = this.getModel().createNewEntryRow("treeentryentity", newEntryIndex, dynamicObject);
        // The values are written again on the row read back at newEntryRow, so the row the model
        // holds carries them.
        DynamicObject newObject = this.getModel().getEntryEntity("treeentryentity").get(newEntryRow);
        // 补全字段
        newObject.set("fieldnumber", fieldNumber);
        newObject.set("tplentityname",  cusfieldName);
        newObject.set("cusfieldid", id); // 自定义字段关联字段
        newObject.set("childentity",  this.mainEntityNumber);
        newObject.set("fieldname",  fieldName);
        newObject.set("ischecked",  true);
        newObject.set("isfield",  true);
        newObject.set("iscusfield",  true);
        newObject.set("isimport",  true);
        newObject.set("imptattr",  "");
        // 选中新增行
        entryentity.selectRows(newEntryRow);

        // Position of the selected field in the parent entry for the main entity. If no parent row
        // matches, it is 0, and the new parent row goes to index 1.
        int fieldIndex = this.getParentEntryIndex(this.mainEntityNumber, selectFieldNumber);
        IFormView parentView = view.getParentView();
        DynamicObjectType pDynamicObjectType = parentView.getModel().getEntryEntity("tpltreeentryentity").getDynamicObjectType();
        DynamicObject pDynamicObject = new DynamicObject(pDynamicObjectType);
        pDynamicObject.set("id", id);
        pDynamicObject.set("cusfieldid", id); // 自定义字段关联字段
        pDynamicObject.set("fieldnumber", fieldNumber);
        // 关联主实体标识
        pDynamicObject.set("childentity", this.mainEntityNumber);
        pDynamicObject.set("fieldname", fieldName);
        pDynamicObject.set("isfield", true);
        pDynamicObject.set("ischecked", true);
        pDynamicObject.set("iscusfield", true);
        pDynamicObject.set("isimport", true);
        pDynamicObject.set("imptattr", "");
        DynamicObject pEntity = this.getView().getParentView().getModel().getEntryRowEntity("tpltreeentryentity", fieldIndex);
        // pid is copied from the parent row at fieldIndex, so the new parent row sits under the
        // same parent as the selected field.
        pDynamicObject.set("pid", pEntity.get("pid"));

        // The parent row is inserted right after the selected field's parent row, e.g. index 10
        // gives 11.
        int pFieldIndex = ++fieldIndex;
        int pEntryRow = this.getView().getParentView().getModel().createNewEntryRow("tpltreeentryentity", pFieldIndex, pDynamicObject);

        DynamicObject pNewObject = parentView.getModel().getEntryEntity("tpltreeentryentity").get(pEntryRow);
        // 补全字段
        pNewObject.set("fieldnumber", fieldNumber);
        pNewObject.set("cusfieldid", id); // 自定义字段关联字段
        pNewObject.set("childentity", this.mainEntityNumber);
        pNewObject.set("fieldname",  fieldName);
        pNewObject.set("ischecked", true);
        pNewObject.set("isfield", true);
        pNewObject.set("iscusfield", true);
        pNewObject.set("isimport",  true);
        pNewObject.set("imptattr", "");

        // The parent entry changed on the server side, so it is redrawn and its actions pushed to
        // the client.
        parentView.updateView("tpltreeentryentity");
        view.sendFormAction(parentView);
        // 过滤不能勾选字段,重新加载树
        TreeNode treeNode = treeHelper.reBuildWholeTree(isImportTpl, "", false, TemplateFormCommonUtil.getEntryEntityKey(view));
        // Rebuilds the tree and resets the checked map, root, checked state and edit state in the
        // same order as after a delete.
        treeHelper.initCheckedNodeMap(this.getView(), treeNode);
        treeHelper.setRootNode(treeNode); // 置顶时提取 根节点还是刚加载时的数据
        treeHelper.resetCheckedNode(this.getView());
        // 编辑位数存在问题,需要收起节点
        this.treeHelper.resetEdit(this.getView());
        // The new row is selected again because the edit reset above runs after the first
        // selection.
        entryentity.selectRows(newEntryRow);
    }

    /**
     * Opens the custom field form as a 440 by 330 modal. Its close callback id is
     * CONFIRMCALLBACK_SAVE, and closedCallBack turns the returned number and name into a new row
     * through createEntry.
     */
    private void showCusFieldConfForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hies_cusfieldconf");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("440");
        styleCss.setHeight("330");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setCloseCallBack(new CloseCallBack(this, CONFIRMCALLBACK_SAVE));
        this.getView().showForm(showParameter);
    }

    /**
     * Reacts to grid cell edits. Only the first entry of the change set is read. Field renames are
     * mirrored to the parent, the detail-sheet flag controls the detail-field cell, and must-input
     * on a multi-category basedata field is passed on to its type field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        IDataModel model = this.getModel();
        this.getView().getParentView().getModel();
        String propertyName = args.getProperty().getName();
        String entryEntity = args.getProperty().getParent().getName();
        ChangeData[] changeSet = args.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();

        // The row index of that first change is used for every per-row call below.
        int row = args.getChangeSet()[0].getRowIndex();
        IFormView view = this.getView();

        // 换名称
        if ("fieldnumber".equals(propertyName) || "fieldname".equals(propertyName)) {
            // Only renames made in the tree grid are mirrored; oldValue lets updateParentEntry
            // find parent rows that do not share the cusfieldid.
            if ("treeentryentity".equals(entryEntity)) {

                DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity", row);
                rowEntity.getString("childentity");
                String fieldNumber = rowEntity.getString("fieldnumber");
                Long id = rowEntity.getLong("id");
                boolean iscusfield = rowEntity.getBoolean("iscusfield");
                boolean isfield =  rowEntity.getBoolean("isfield");
                // 获取当前子实体表的数据 ————也包含自定义子表单的添加的数据
                DynamicObjectCollection collection = this.getModel().getEntryEntity("treeentryentity");
                Iterator<DynamicObject> iterator = collection.iterator();
                updateParentEntry(view, row, propertyName, newValue, oldValue);

            }
        } else if ("issheet".equals(propertyName)) { //点击的是否为明细字段
            // issheet "1" unlocks the detail-field cell of the row.
            if ("1".equals(newValue)) {
                view.setEnable(Boolean.TRUE, row, new String[]{"sheetbdfieldnames"});
            } else {
                view.setEnable(Boolean.FALSE, row, new String[]{"sheetbdfieldnames"});
                model.setValue("sheetbdfields", null, row);
                model.setValue("sheetbdfieldnames", null, row);
                // Any other value locks the cell, clears both detail-field columns and sets
                // issheet to "0". That setValue raises this event again with "0", which takes the
                // same branch and leaves the values unchanged.
                model.setValue("issheet", "0", row);
            }
        } else {
            if ("sheetbdfieldnames".equals(propertyName)) {
                // Blanking the names clears the stored field values too, so the two columns stay
                // paired.
                if (StringUtils.isBlank(newValue)) {
                    model.setValue("sheetbdfields", null, row);
                    model.setValue("sheetbdfieldnames", null, row);
                }
            } else {
                if ("ismustinput".equals(propertyName)) {
                    // The map links each multi-category basedata field to its type field. A field
                    // with no entry returns at once.
                    Map<String, String> itemClassPropMapTypes = MethodUtil.itemClassPropMapTypes(this.mainEntityNumber);
                    if (MapUtils.isNotEmpty(itemClassPropMapTypes)) {
                        DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity", row);
                        String fieldNumber = rowEntity.getString("fieldnumber");
                        String relItemClassTypePropId = itemClassPropMapTypes.get(fieldNumber);
                        if (StringUtils.isBlank(relItemClassTypePropId)){
                            return;
                        }
                        boolean isMustInput = rowEntity.getBoolean("ismustinput");
                        DynamicObjectCollection collection = this.getModel().getEntryEntity("treeentryentity");
                        for(int rowNum = 0; rowNum < collection.size(); rowNum++) {
                            DynamicObject dyn = collection.get(rowNum);
                            String dynFieldNumber = dyn.getString("fieldnumber");
                            if (relItemClassTypePropId.equals(dynFieldNumber)) {
                                // Example: marking a basedata field must-input sets its type
                                // field's row to must-input and locks that cell. Clearing it only
                                // unlocks the cell and leaves the type field's value as it is.
                                if (isMustInput) {
                                    model.setValue("ismustinput", Boolean.TRUE, rowNum);
                                    view.setEnable(Boolean.FALSE, rowNum, "ismustinput");
                                } else {
                                    view.setEnable(Boolean.TRUE, rowNum, "ismustinput");
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the two modal forms opened by this plugin: the custom field form
     * (CONFIRMCALLBACK_SAVE) and the detail-field picker (CONFIRMCALLBACK_SELECTBDFIELD). Closing
     * either form without map data changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(CONFIRMCALLBACK_SAVE, actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> data = (Map) returnData;
                // The custom field form returns the name as an OrmLocaleValue, and its string form
                // becomes the row's fieldname.
                OrmLocaleValue fieldName = (OrmLocaleValue) data.get("fieldname");
                String fieldNumber = (String) data.get("fieldnumber");
                this.createEntry(fieldNumber, fieldName.toString());
                return;
            }
        } else if (HRStringUtils.equals(CONFIRMCALLBACK_SELECTBDFIELD, actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                EntryGrid entryentity = this.getControl("treeentryentity");
                // The picked values go to the first selected grid row; with no selection they are
                // dropped.
                int[] selectRows = entryentity.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    return;
                }
                int rowNum = selectRows[0];
                Map<String, Object> data = (Map) returnData;
                String selectFieldName = (String) data.get("selectfieldname");
                String selectFieldValue = (String) data.get("selectfieldvalue");
                // Names and values are written to the same row so the sheetbdfieldnames blank
                // check in propertyChanged keeps them paired.
                getModel().setValue("sheetbdfieldnames", selectFieldName, rowNum);
                getModel().setValue("sheetbdfields", selectFieldValue, rowNum);
            }
        }
    }

    /**
     * Index of the first parent row whose childentity and fieldnumber match. Returns 0 when none
     * matches, the same as for a match in the first row.
     */
    private int getParentEntryIndex(String mainEntityNumber, String fieldNumber) {
        DynamicObjectCollection collection = this.getView().getParentView().getModel().getEntryEntity("tpltreeentryentity");
        Iterator<DynamicObject> iterator = collection.iterator();
        int i = 0;
        int targetIndex = 0;
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            boolean isEntityId = mainEntityNumber.equals(dynamicObject.getString("childentity"));
            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));

            if (isEntityId && isFieldNumber) {
                targetIndex = i;
                break;
            }
            i++;
        }
        return targetIndex;
    }

    /**
     * Like the two-argument form, but it tries cusfieldid first and then falls back to custom rows
     * of the entity with the same fieldnumber. Returns 0 when neither pass matches.
     */
    private int getParentEntryIndex(String mainEntityNumber, String fieldNumber, Long cusFieldId) {
        DynamicObjectCollection collection = this.getView().getParentView().getModel().getEntryEntity("tpltreeentryentity");
        Iterator<DynamicObject> idIterator = collection.iterator();
        Iterator<DynamicObject> iterator = collection.iterator();
        int i = 0;
        int targetIndex = 0;
        // 优先id判断
        boolean isTarget = false;
        while (idIterator.hasNext()) {
            DynamicObject dynamicObject = idIterator.next();
            // cusFieldId is unboxed for ==, so the values are compared rather than the references.
            boolean isTargetId = dynamicObject.getLong("cusfieldid") == cusFieldId;
            if (isTargetId) {
                targetIndex = i;
                isTarget = true;
                break;
            }
            i++;
        }
        // 未按id匹配到时，按实体和字段标识匹配
        if (!isTarget) {
            // The counter is reset because the fallback pass walks the collection from the start
            // with its own iterator.
            i = 0;
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                boolean isEntityId = mainEntityNumber.equals(dynamicObject.getString("childentity"));
                boolean isCusField = dynamicObject.getBoolean("iscusfield");
                boolean isFieldNumber = dynamicObject.getString("fieldnumber").equals(fieldNumber);
                if (isCusField & isEntityId & isFieldNumber) {
                    targetIndex = i;
                    break;
                }
                i++;
            }
        }
        return targetIndex;
    }

    /**
     * Opens the detail-field picker when the sheetbdfieldnames control is clicked; clicks on other
     * controls are not handled here.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String operateKey = ((Control) evt.getSource()).getKey();
        if ("sheetbdfieldnames".equalsIgnoreCase(operateKey)) {
            showAllFieldF7();
            // setCancel(false) lets the click go ahead after the picker is shown.
            evt.setCancel(false);
        }
    }

    /**
     * 明细字段
     */
    private void showAllFieldF7() {
        // Opens the detail-field picker as a modal with one tab per basedata entity the selected
        // field refers to. A multi-category field gives one tab per base entity of its type field;
        // a plain or multi-select basedata field gives a single tab.
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        //获取选中单元格行
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hies_bdsheetfieldconf");
        // This close callback is followed by a second setCloseCallBack with
        // CONFIRMCALLBACK_SELECTBDFIELD before the form is shown, and that id is the one
        // closedCallBack handles.
        showParameter.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置行号
        int rowNum = selectRows[0];
        DynamicObject entity = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
        String selectFieldNumber = entity.getString("fieldnumber");
        // Field metadata is read from the entity named by the open style's target key, not from
        // mainEntityNumber.
        String billFormId = this.getView().getFormShowParameter().getOpenStyle().getTargetKey();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        IDataEntityProperty property = allFields.get(selectFieldNumber);
        List<CustomTabPage> customTabPages = new ArrayList<>();
        if (property instanceof ItemClassProp) {
            // 多级类别基础资料
            String typePropFieldNumber = ((ItemClassProp) property).getTypePropName();
            IDataEntityProperty typeProperty = allFields.get(typePropFieldNumber);
            // The base entity ids come from the type field, because that field lists the basedata
            // types the multi-category field can point to.
            List<String> baseEntityIds = ((ItemClassTypeProp) typeProperty).getBaseEntityIds();
            // A type field with no base entities would give an empty picker, so a tip is shown and
            // the form is not opened.
            if(CollectionUtils.isEmpty(baseEntityIds)) {
                String message = String.format(Locale.ROOT, ResManager.loadKDString("字段【%1$s】为多类别基础资料，其关联基础资料类型【%2$s】的多类别基础资料类型属性不能为空",
                        HiesEntryRes.EntityTreeListPlugin_7.resId(), "hrmp-hies-entry"), selectFieldNumber,
                        typeProperty.getName());
                this.getView().showTipNotification(message);
                return;
            }
            for(String baseEntityId : baseEntityIds) {
                MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                CustomTabPage customTabPage = new CustomTabPage(baseEntityId, baseEntityType.getDisplayName().getLocaleValue());
                customTabPages.add(customTabPage);
            }
        }else {
            // Any property that is neither a multi-category nor a multi-select basedata field is
            // cast to BasedataProp.
            String baseEntityId;
            if(property instanceof MulBasedataProp) {
                baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
            }else {
                baseEntityId = ((BasedataProp) property).getBaseEntityId();
            }
            MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            CustomTabPage customTabPage = new CustomTabPage(baseEntityId, baseEntityType.getDisplayName().getLocaleValue());
            customTabPages.add(customTabPage);
        }
        // The picker receives the tab pages and the model's current sheetbdfields value.
        showParameter.getCustomParams().put("customTabPages", customTabPages);
        showParameter.getCustomParams().put("sheetbdfields", this.getModel().getValue("sheetbdfields"));
        showParameter.setCloseCallBack(new CloseCallBack(this, CONFIRMCALLBACK_SELECTBDFIELD));
        this.getView().showForm(showParameter);
    }
}
