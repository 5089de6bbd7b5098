/*
 * Lets a user pick which fields of a main entity a template uses. The left tree lists the entity's
 * sub-entities and their fields, and the right grid "treeentryentity" holds the picked rows. Every
 * change is mirrored into the parent view's "tpltreeentryentity" entry. initialize builds the tree
 * helper from the form's custom params, afterCreateNewData fills the grid from the "datamap"
 * param, and afterBindData builds the tree, stores it as JSON under the page-cache key "rootNode"
 * and applies the lock state. Tree checks, confirm dialogs, grid operations and cell edits later
 * read that cached root back and update the checked-node cache, both grids and the tree control
 * together.
 */
package kd.hr.hies.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.constant.TemplateConfConst;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.util.EntityTreeServiceHelper;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateFormCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Registers itself as the tree's check listener in initialize, so treeNodeCheck receives every
 * check or uncheck made in the left tree.
 */
public class EntityTreeListPlugin extends StandardTreeListPlugin implements TreeNodeCheckListener, TemplateConfConst {

	/**
	 * Key of the tree control; search refreshes it after each rebuild, and getTreeView fetches the
	 * same key.
	 */
	public static final String TREEVIEW = "treeviewap";

	/**
	 * Key of the search box, which afterBindData disables when the form is opened in VIEW status.
	 */
	public static final String SEARCHAP = "searchap";

	/**
	 * Used in two ways: as a prefix followed by ":" and comma-joined field numbers in confirm
	 * callback ids (matched with contains), and as the close-callback action id that
	 * closedCallBack turns into createEntry.
	 */
	private static final String CONFIRMCALLBACK_SAVE = "confirmcallback_save";

	/**
	 * Close-callback action id of the base-data field picker opened by showAllFieldF7;
	 * closedCallBack writes the picked name and value into the selected row.
	 */
	private static final String CONFIRMCALLBACK_SELECTBDFIELD = "confirmcallback_selectbdfield";

	/**
	 * A single space. getCusFieldNumber keeps appending it until the result is unused, so
	 * generated custom field numbers are runs of spaces such as " ", "  ", "   ".
	 */
	private static final String CUSFIELD_FIELDNUMBER = " ";
	/**
	 * Page-cache key that search sets to "true" after a keyword rebuild and to "false" after a
	 * full rebuild.
	 */
	String PAGECACHE_SEARCH_MODE_KEY = "lefttree_search_mode";

	/**
	 * Built in initialize; every handler below calls through it, so nothing here works before
	 * initialize has run.
	 */
	private EntityTreeServiceHelper treeHelper;
	/**
	 * The "entityId" custom param. It is the entity whose metadata, must-input fields and parent
	 * rows all lookups below use.
	 */
	private String mainEntityNumber;

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// 给分录的基础资料字段列添加点击事件，用于弹出字段选择
		addClickListeners("sheetbdfieldnames");

	}

	/**
	 * 默认值公式输入更新游览器页面数据
	 *
	 * @param view
	 * @param rowIndex
	 * @param propertyName
	 * @param newValue
	 * @param oldValue
	 */
	public static void updateParentEntry(IFormView view, int rowIndex, String propertyName, Object newValue,
			Object oldValue) {
		// The child row supplies the two keys used to find its twin in the parent: cusfieldid
		// first, then childentity together with the old field number.
		DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity", rowIndex);
		String entityId = rowEntity.getString("childentity");
		Long cusFieldId = rowEntity.getLong("cusfieldid");

		IDataModel parentDataModel = view.getParentView().getModel();
		DynamicObjectCollection collection = parentDataModel.getEntryEntity("tpltreeentryentity");

		Iterator<DynamicObject> iterator = collection.iterator();
		boolean isInit = false;

		// 保证启用按钮优先于自定义字段（启用按钮以id作唯一标识，自定义字段以fieldNumber,以及实体作为
		// 唯一标识）
		boolean isTarget = false;
		// First pass matches by cusfieldid and does not break, so every parent row with that id
		// receives the value.
		for (Iterator<DynamicObject> idIterator = parentDataModel.getEntryEntity("tpltreeentryentity")
				.iterator(); idIterator.hasNext(); ) {
			DynamicObject dynamicObject = idIterator.next();
			boolean isTargetId = (dynamicObject.getLong("cusfieldid") == cusFieldId);
			if (isTargetId) {
				Object obj = dynamicObject.get(propertyName);
				// When the parent holds a multi-language value, the child row's whole locale
				// string is copied over instead of newValue, and no init mode is entered.
				if (obj instanceof OrmLocaleValue) {
					ILocaleString localeString = rowEntity.getLocaleString(propertyName);
					dynamicObject.set(propertyName, localeString);
				} else {
					// 默认值公式输入框内容改变更新游览器页面
					parentDataModel.beginInit();
					dynamicObject.set(propertyName, newValue);
					parentDataModel.endInit();
				}
				isInit = true;
				isTarget = true;
			}
		}

		// 未按id匹配到时，按实体和字段编码匹配自定义字段
		if (!isTarget) {
			while (iterator.hasNext()) {
				DynamicObject dynamicObject = iterator.next();
				boolean isEntityId = entityId.equals(dynamicObject.getString("childentity"));
				boolean isCusField = dynamicObject.getBoolean("iscusfield");
				boolean isFieldNumber = dynamicObject.getString("fieldnumber").equals(oldValue);
				if (isCusField && isEntityId && isFieldNumber) {
					// 默认值公式输入框内容改变更新游览器页面
					parentDataModel.beginInit();
					dynamicObject.set(propertyName, newValue);
					parentDataModel.endInit();
					isInit = true;
				}
			}
		}

		// The matched parent rows need not share the child row index, so the whole entry is refreshed.
		view.getParentView().updateView("tpltreeentryentity");
		// This runs inside the child view, so the parent's pending view updates are pushed to the
		// client explicitly.
		view.sendFormAction(view.getParentView());
	}

	@Override
	public void initialize() {
		super.initialize();
		// Custom params from the opener: "entityId" becomes mainEntityNumber, and "queryentityId"
		// is only handed to the tree helper.
		String mainEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
		String queryEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam("queryentityId");
		this.mainEntityNumber = mainEntityNumber;
		TreeView treeView = this.getTreeView();
		treeHelper = new EntityTreeServiceHelper(treeView, mainEntityNumber, queryEntityNumber);
		treeView.addTreeNodeCheckListener(this);
	}

	/**
	 * The template page hands on the entity's template rows as the JSON custom param "datamap"
	 * (TemplateFormCommonUtil.addTabPage); they fill the field grid before the tree is built.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		String dataMap = (String) this.getView().getFormShowParameter().getCustomParam("datamap");
		// Feature.OrderedField keeps the JSON key order, so grid rows follow the order the opener
		// wrote them in. A blank or missing param gives null, which emptyIfNull turns into no rows
		// at all.
		Map<String, Map<String, Object>> rows = StringUtils.isBlank(dataMap) ? null : JSON.parseObject(dataMap, Map.class, Feature.OrderedField);
		DynamicObjectType rowType = this.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
		for (Map.Entry<String, Map<String, Object>> row : MapUtils.emptyIfNull(rows).entrySet()) {
			DynamicObject entry = new DynamicObject(rowType);
			// The map key's part before the first "." becomes childentity, so a key "a.b" gives
			// "a"; a key without a dot is used whole.
			entry.set("childentity", row.getKey().split("\\.")[0]);
			row.getValue().forEach((key, value) -> {
				IDataEntityProperty property = rowType.getProperty(key);
				if (property != null && value != null) {
					// Only properties known to the row type with non-null values are set. Numbers
					// aimed at Long properties are converted through their text (Integer 5 becomes
					// 5L), locale properties are wrapped in OrmLocaleValue, and everything else is
					// stored as parsed.
					entry.set(key, value instanceof Number && property.getPropertyType() == Long.class ? Long.valueOf(value.toString())
							: ILocaleString.class.isAssignableFrom(property.getPropertyType()) ? new OrmLocaleValue(value.toString()) : value);
				}
			});
			this.getModel().createNewEntryRow("treeentryentity", entry);
		}
	}

	public void afterBindData(EventObject e) {

		// The template type arrives as the "isImport" Boolean param; search uses the same param,
		// whereas afterDoOperation and createEntry read "tmpltype" from the parent model instead.
		Boolean isImport = (Boolean) this.getView().getFormShowParameter().getCustomParam("isImport");

		// 生成一棵树，渲染到页面上
		TreeNode treeNode = treeHelper.reBuildWholeTree(isImport, "", true);
		// Later handlers deserialize the tree from this cache entry rather than from the control,
		// so node lookups in checks, confirms and deletes see the tree as it was built here.
		this.getView().getPageCache().put("rootNode", SerializationUtils.toJsonString(treeNode));

		// Same sequence used after each rebuild in createEntry and the delete branch: init the
		// checked-node map, set the root, re-check the nodes, then reset editability.
		treeHelper.initCheckedNodeMap(this.getView(), treeNode);
		// 设置根节点
		treeHelper.setRootNode(treeNode);
		// 将已经添加的节点选中
		treeHelper.resetCheckedNode(this.getView());
		treeHelper.resetEdit(this.getView());

		TreeEntryGrid entryGrid = this.getView().getControl("treeentryentity");
		// Expands the tree-shaped grid so every picked row is visible without clicking.
		entryGrid.setCollapse(false);

		String operationStatus = (String) this.getView().getFormShowParameter().getCustomParam("operationStatus");
		this.getView().setEnable(!OperationStatus.VIEW.toString().equals(operationStatus), SEARCHAP);

		// 判断树是否加锁
		boolean isTreeLock = OperationStatus.VIEW.toString().equals(operationStatus);
		String treeLockFlag = this.getView().getParentView().getPageCache().get("treeLockFlag");
		if (StringUtils.isNotBlank(treeLockFlag)) {
			isTreeLock = "Y".equals(treeLockFlag);
			this.getView().setVisible(!isTreeLock, "operationcolumnap");
		}

		// 处理树节点
		TreeNode treeNodeRoot = treeHelper.getRootNode();
		// The root and, through updateChildNodes, every descendant get the same disabled state.
		treeNodeRoot.setDisabled(isTreeLock);
		List<TreeNode> children = treeNodeRoot.getChildren();
		updateChildNodes(children, isTreeLock);

		// 取消数据的业务变更状态
		DataEntityState dataEntityState = this.getModel().getDataEntity(true).getDataEntityState();
		// The rows loaded in afterCreateNewData are not left counted as a business change of the
		// model.
		dataEntityState.setBizChanged(false);
	}

	/**
	 * 递归处理树控件节点
	 *
	 * @param nodes
	 * @param disabled
	 */
	private void updateChildNodes(List<TreeNode> nodes, boolean disabled) {
		// Depth-first recursion that stops at a null or empty child list.
		if (!CollectionUtils.isEmpty(nodes)) {
			nodes.forEach(x -> {
				// 设置开启禁用
				x.setDisabled(disabled);

				// 获取子节点
				List<TreeNode> children = x.getChildren();
				updateChildNodes(children, disabled);
			});
		}
	}

	/**
	 * 根据输入的条件查询树控件
	 *
	 * @param evt
	 */
	@Override
	public void search(SearchEnterEvent evt) {
		// The search rebuilds the tree with the template type the tab was opened with.
		Boolean isImport = (Boolean) this.getView().getFormShowParameter().getCustomParam("isImport");
		// The cached "rootNode" is not rewritten here, so check handlers keep resolving nodes
		// against the full tree even while a filtered tree is shown.
		String searchText = evt.getText();
		if (HRStringUtils.isEmpty(searchText)) {
			// 如果输入框内容为空，则重建整棵树，并回显选中的树节点
			treeHelper.reBuildWholeTree(isImport, searchText, false);
			treeHelper.resetCheckedNode(this.getView());
			this.getPageCache().put(PAGECACHE_SEARCH_MODE_KEY, "false");
			this.getView().updateView(TREEVIEW);
		} else {
			// 如果输入框不空，则用输入框的关键字与树中的节点名称比对-去匹配节点构建树
			TreeView treeView = getTreeView();
			// When the keyword matches nothing (isEmpty true), the checked state is not reapplied,
			// the control is not refreshed, and the search-mode flag keeps its previous value.
			boolean isEmpty = treeHelper.reBuildTreeBySearchKey(treeView, isImport, searchText);
			// 设置节点被选中状态
			if (!isEmpty) {
				treeHelper.resetCheckedNode(this.getView());
				this.getPageCache().put(PAGECACHE_SEARCH_MODE_KEY, "true");
				this.getView().updateView(TREEVIEW);
			}
		}
	}

	/**
	 * 点击左侧节点，则处理节点的选中和取消选中
	 *
	 * @param event
	 */
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent event) {
		// Current checked set, read from the page cache through the helper; the non-1010 branch
		// replaces it with whatever checkTreeNode returns.
		Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(this.getView());
		TreeView tv = (TreeView) event.getSource();
		String nodeId = (String) event.getNodeId();
		Boolean checked = event.getChecked();
		String treeViewKey = tv.getKey();

		// For node 1010, every third-level node under every second-level node of the cached root
		// is passed through updateEntryField with the clicked state. Ids are split on "." and the
		// last part is the field number (field node ids are the bare field number).
		if ("1010".equals(nodeId)) {
			TreeNode rootNode =
					SerializationUtils.fromJsonString(this.getView().getPageCache().get("rootNode"), TreeNode.class);
			List<TreeNode> childrenLv2 = rootNode.getChildren();
			for (TreeNode child : childrenLv2) {
				List<TreeNode> childrenLv3 = child.getChildren();
				for (TreeNode treeNode : childrenLv3) {
					String[] split = treeNode.getId().split("\\.");
					String entityNubmer = split[0];
					String fieldNubmer = split[split.length - 1];
					// Node data is read as an Integer; the cast throws if a third-level node
					// carries some other data type.
					Integer data = (Integer) treeNode.getData();
					TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode,
							this.getView(), mainEntityNumber, fieldNubmer, checked);
				}
			}
		} else {
			// Entity nodes and field nodes are resolved inside checkTreeNode, which may also
			// return early after opening a confirm dialog.
			checkedNode = this.checkTreeNode(checkedNode, nodeId, checked);
		}
		// Runs after both branches, including the early returns, so the cache, right-hand display,
		// focus and must-input locks are refreshed after every click.
		this.dealChildEntryFieldDisplay(checkedNode);
	}

	/**
	 * 勾选字段处理
	 *
	 * @param checkedNode
	 */
	private void dealChildEntryFieldDisplay(Set<TreeNode> checkedNode) {
		// 更新左侧树节点的缓存
		EntityTreeServiceHelper.putCheckedNodeToCache(this.getView(), checkedNode);
		// 更新右侧分录节点的信息
		TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView(), true);
		// 选中刚刚选择的字段
		String focusNodeStr = getView().getPageCache().get("focusNode");
		if (StringUtils.isNotBlank(focusNodeStr)) {
			TreeNode focusNode = SerializationUtils.fromJsonString(focusNodeStr, TreeNode.class);
			this.getTreeView().focusNode(focusNode);
		}
		// 锁定必填字段
		IFormView parentView = this.getView().getParentView();
		// The parent model supplies a comma-separated list of must-input fields; other callers
		// split it on "," with trimming and empty parts dropped.
		String mustInputField = TemplateFormCommonUtil.getEntityMustInputField(parentView.getModel(),
				mainEntityNumber);
		EntityTreeServiceHelper.lockMustInputField(this.getView(), mustInputField);
	}


	/**
	 * 根据id，在树节点中查找指定的树节点
	 *
	 * @param treeNode       树节点
	 * @param targetNodeId   目标节点id
	 * @param targetNodeList 目标节点
	 */
	public void search(TreeNode treeNode, String targetNodeId, List<TreeNode> targetNodeList) {
		// Only leaves are compared: a node whose children list is non-null is descended into but
		// never matched itself. Every matching leaf is appended in tree order, so callers that
		// search twice get the first id's leaf at index 0 and the second id's leaf at index 1.
		for (TreeNode node : treeNode.getChildren()) {
			if (node.getChildren() != null) {
				search(node, targetNodeId, targetNodeList);
			} else if (node.getId().equals(targetNodeId)) {
				targetNodeList.add(node);
			}
		}
	}

	/**
	 * 处理节点的选中和取消选中
	 *
	 * @param checkedNode 已经选中的树节点
	 * @param nodeId      当前点击树节点的id
	 * @param checked     是否选中，true：选中，false：取消选中
	 */
	private Set<TreeNode> checkTreeNode(Set<TreeNode> checkedNode, String nodeId, Boolean checked) {
		// 获取主实体的fieldNumber与其类型的映射
		MainEntityType mainType =
				EntityMetadataCache.getDataEntityType(mainEntityNumber);
		// A nodeId found among the main type's entities is a second-level entity node; any other
		// id is taken to be a field number.
		Map<String, EntityType> allEntities = mainType.getAllEntities();
		EntityType entityType = allEntities.get(nodeId);
		// 实体类型不存在，说明是字段
		if (Objects.isNull(entityType)) {
			String fieldNumber = nodeId;

			// 如果有默认值公式，需要先提示用户是否清空
			if (Boolean.TRUE.equals(checked)) {
				// A field with a backend default is not checked yet. The confirm id becomes
				// "confirmcallback_save:<field>", and the set goes back unchanged so
				// confirmCallBack decides what happens next.
				if (isDefField(fieldNumber)) {
					String message = String.format(Locale.ROOT,
							ResManager.loadKDString("字段【%s】已配置后台默认值，若配置为导入字段会清空后台默认值，确认此操作？",
									HiesCommonRes.EntityTreeListPlugin_2.resId(), "hrmp-hies-common"),
							fieldNumber);
					this.getView().showConfirm(message, MessageBoxOptions.YesNo,
							new ConfirmCallBackListener(CONFIRMCALLBACK_SAVE + ":" + fieldNumber, this));
					return checkedNode;
				}

				String entityNumber = mainEntityNumber;
				TreeNode rootNode = SerializationUtils
						.fromJsonString(this.getView().getPageCache().get("rootNode"), TreeNode.class);
				List<TreeNode> nodes = new ArrayList();
				// Collects every leaf whose id equals the clicked field number; nodes.get(0) below
				// assumes at least one.
				search(rootNode, nodeId, nodes);
				Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
				IDataEntityProperty property = allFields.get(fieldNumber);

				// 如果映射的是多类别基础资料字段，映射为：类型+类型字段-其中类型字段+该字段必须配置为可引入才行，否则会出现问题如发薪账号-类型字段不勾选，只勾选了发薪账号，在构建模板时错位的情况
				if (property instanceof ItemClassProp) {
					// A multi-category field needs its type field too. The type field's leaf is
					// appended, so exactly two entries means one leaf for each. With the clicked
					// field found but no type field in the tree the size is 1, and the user is
					// told to make the type field importable.
					String typePropFieldNumber = ((ItemClassProp) property).getTypePropName();
					search(rootNode, typePropFieldNumber, nodes);
					if (nodes.size() != 2) {
						property = allFields.get(typePropFieldNumber);
						String message = String.format(Locale.ROOT, ResManager.loadKDString(
								"字段【%1$s】为多类别基础资料，请将其关联基础资料类型【%2$s】配置为可引入",
								HiesCommonRes.EntityTreeListPlugin_5.resId(), "hrmp-hies-common"), fieldNumber,
								property.getName());
						this.getView().showTipNotification(message);
						return checkedNode;
					}

					// The type field is checked and added only when it is not already in the
					// checked set, so checking a second field sharing the same type does not add
					// it twice.
					boolean isTypeFieldChecked = checkedNode.stream().anyMatch(item -> item.getId().equals(typePropFieldNumber));

					// 类型字段+多类别字段
					TreeView treeView = this.getTreeView();
					// Index 1 is the type field's leaf. It is disabled whether or not it was just
					// checked, so it cannot be unchecked on its own while a field using it is
					// picked.
					TreeNode treeNode = nodes.get(1);
					if (!isTypeFieldChecked) {
						treeView.checkNode(treeNode);
						// 处理关联业务实体内容
						TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, this.getView(),
								entityNumber, typePropFieldNumber, checked);
					}
					// 多类别基础资料类型字段固定禁用
					treeNode.setDisabled(true);
					treeView.updateNode(treeNode);

					// 处理关联业务实体内容
					TemplateFormCommonUtil.updateEntryField(checkedNode, nodes.get(0), this.getView(),
							entityNumber, fieldNumber, checked);

					// 处理多类别基础资料必填字段
					treeHelper.dealItemClassTypePropMustInput(this.getView());
				} else {
					TemplateFormCommonUtil.updateEntryField(checkedNode, nodes.get(0), this.getView(),
							entityNumber, fieldNumber, checked);
				}

				// The clicked field's leaf is stored for dealChildEntryFieldDisplay to focus.
				this.getView().getPageCache().put("focusNode", SerializationUtils.toJsonString(nodes.get(0)));
			} else {
				String entityNumber = mainEntityNumber;
				TreeNode rootNode = SerializationUtils
						.fromJsonString(this.getView().getPageCache().get("rootNode"), TreeNode.class);
				List<TreeNode> nodes = new ArrayList();
				this.search(rootNode, nodeId, nodes);
				Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
				IDataEntityProperty property = allFields.get(fieldNumber);

				// 如果映射的是多类别基础资料字段，映射为：类型+类型字段-其中类型字段+该字段必须配置为可引入才行，否则会出现问题如发薪账号-类型字段不勾选，只勾选了发薪账号，在构建模板时错位的情况
				if (property instanceof ItemClassProp) {
					String typePropFieldNumber = ((ItemClassProp) property).getTypePropName();
					search(rootNode, typePropFieldNumber, nodes);
					if (nodes.size() != 2) {
						property = allFields.get(typePropFieldNumber);
						String message = String.format(Locale.ROOT, ResManager.loadKDString(
								"字段【%1$s】为多类别基础资料，请将其关联基础资料类型【%2$s】配置为可引入",
								HiesCommonRes.EntityTreeListPlugin_5.resId(), "hrmp-hies-common"), fieldNumber,
								property.getName());
						this.getView().showTipNotification(message);
						return checkedNode;
					}

					// 判断是否必填
					String mustInputField = TemplateFormCommonUtil
							.getEntityMustInputField(this.getView().getParentView().getModel(), mainEntityNumber);
					List<String> mustInputFieldList = Splitter.on(",").trimResults().omitEmptyStrings()
							.splitToList(mustInputField);
					if (!mustInputFieldList.contains(typePropFieldNumber)) {
						// 除必填外-多类别类型字段解锁
						TreeView treeView = this.getTreeView();
						TreeNode treeNode = nodes.get(1);
						treeNode.setDisabled(false);
						treeView.updateNode(treeNode);
					}

					// 处理关联业务实体内容
					TemplateFormCommonUtil.updateEntryField(checkedNode, nodes.get(0), this.getView(),
							entityNumber, fieldNumber, checked);

					// 处理多类别基础资料类型必填字段
					treeHelper.dealItemClassTypePropMustInput(this.getView());
				} else {
					TemplateFormCommonUtil.updateEntryField(checkedNode, nodes.get(0), this.getView(),
							entityNumber, fieldNumber, checked);
				}

				this.getView().getPageCache().put("focusNode", SerializationUtils.toJsonString(nodes.get(0)));
			}
		} else {
			// 判断三级节点中有没有字段配置了后台默认值
			List<String> toCheckDefField = Lists.newArrayListWithExpectedSize(16);

			TreeNode rootNode = SerializationUtils
					.fromJsonString(this.getView().getPageCache().get("rootNode"), TreeNode.class);
			List<TreeNode> childrenLv2 = rootNode.getChildren();
			for (TreeNode child : childrenLv2) {
				String id = child.getId();
				if (id.equals(nodeId)) {
					List<TreeNode> childrenLv3 = child.getChildren();
					for (TreeNode treeNode : childrenLv3) {
						String fieldNumber = treeNode.getId();
						if (isDefField(fieldNumber)) {
							toCheckDefField.add(fieldNumber);
						}
					}
				}
			}

			// 如果有字段配置了默认值，选中后需要清空默认值，故区别对待这些字段
			if (CollectionUtils.isNotEmpty(toCheckDefField)) {
				// Fields are joined with "," into the callback id, for example
				// "confirmcallback_save:f1,f2"; nodeId travels as the custom value so the Yes
				// branch can batch-process the same entity.
				String fieldNumber = Joiner.on(",").join(toCheckDefField);
				String message = String.format(Locale.ROOT,
						ResManager.loadKDString("字段【%s】已配置后台默认值，若配置为导入字段会清空后台默认值，确认此操作？",
								HiesCommonRes.EntityTreeListPlugin_2.resId(), "hrmp-hies-common"),
						fieldNumber);
				this.getView().showConfirm(message, null, MessageBoxOptions.YesNo, null,
						new ConfirmCallBackListener(CONFIRMCALLBACK_SAVE + ":" + fieldNumber, this), null,
						nodeId);
				return checkedNode;
			}

			// No defaults among the entity's fields, so all of them are processed at once.
			checkedNode = this.batchDealNodes(nodeId, checked);
		}

		// Reached only when no early return happened.
		TemplateFormCommonUtil.deleteParentNode(this.getView());

		return checkedNode;
	}

	/**
	 * 批量处理节点
	 *
	 * @param entityNodeId 节点id
	 * @param checked      选中标识
	 * @return 树节点集合
	 */
	private Set<TreeNode> batchDealNodes(String entityNodeId, Boolean checked) {
		// Reads the checked set fresh from the cache rather than using the caller's copy.
		Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(this.getView());

		// 取得多类别基础资料类型与多类别基础资料的映射
		Map<String, Set<String>> itemClassTypePropMapProps =
				MethodUtil.itemClassTypePropMapProps(mainEntityNumber);
		// Keys are the field numbers treated here as multi-category type fields; afterDoOperation
		// looks up the multi-category fields linked to a type field under the same keys.
		Set<String> itemClassTypePropMapPropKeys = itemClassTypePropMapProps.keySet();

		// 获取必填字段列表
		String mustInputField = TemplateFormCommonUtil
				.getEntityMustInputField(this.getView().getParentView().getModel(), mainEntityNumber);

		List<String> mustInputFieldList =
				Splitter.on(",").trimResults().omitEmptyStrings().splitToList(mustInputField);

		TreeNode focusNode = null;
		TreeNode rootNode =
				SerializationUtils.fromJsonString(this.getView().getPageCache().get("rootNode"), TreeNode.class);
		List<TreeNode> childrenLv2s = rootNode.getChildren();
		for (TreeNode childrenLv2 : childrenLv2s) {
			String nodeId = childrenLv2.getId();
			if (nodeId.equals(entityNodeId)) {
				focusNode = childrenLv2;
				List<TreeNode> childrenLv3s = childrenLv2.getChildren();
				for (TreeNode treeNode : childrenLv3s) {
					String fieldNumber = treeNode.getId();
					// 需要排除默认字段-必填字段（禁用）
					if (isDefField(fieldNumber) || mustInputFieldList.contains(fieldNumber)) {
						continue;
					}
					// 处理关联业务实体内容
					TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, this.getView(),
							mainEntityNumber, fieldNumber, checked);

					// Only type fields go on to the enable and disable handling below.
					if (!itemClassTypePropMapPropKeys.contains(fieldNumber)) {
						continue;
					}
					// checked is unboxed here, so this path expects a non-null flag.
					if (checked) {
						//多类别基础资料-多类别基础资料类型-单独操作
						TreeView treeView = this.getTreeView();
						//多类别基础资料类型-禁用
						treeNode.setDisabled(true);
						treeView.updateNode(treeNode);
					} else {
						//非必填，则多类别基础资料类型-取消禁用
						if (!mustInputFieldList.contains(fieldNumber)) {
							TreeView treeView = this.getTreeView();
							treeNode.setDisabled(false);
							// An unchecked type field is re-enabled and unchecked in the control,
							// undoing the lock set when a linked field was checked.
							treeView.uncheckNode(treeNode.getId());
							treeView.updateNode(treeNode);
						}

					}
				}
				// Only the first second-level node with the given id is processed.
				break;
			}
		}

		// 处理多类别基础资料必填字段
		treeHelper.dealItemClassTypePropMustInput(this.getView());

		// 聚焦到该节点
		getView().getPageCache().put("focusNode", SerializationUtils.toJsonString(focusNode));

		return checkedNode;
	}

	/**
	 * 判断字段是否为默认值字段
	 *
	 * @param fieldNumber 字段编码
	 * @return 判断结果
	 */
	private boolean isDefField(String fieldNumber) {
		// A field has a backend default when its number appears in the "deffieldnumber" column of
		// this model's "cusfieldentryentity". The entry is re-read on every call, so loops here
		// rescan it once per field.
		Set<String> fieldNumberList = TemplateFormCommonUtil.getAllListIdSet(this.getModel(),
				"cusfieldentryentity", "deffieldnumber");
		return fieldNumberList.contains(fieldNumber);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		// Matched with contains, so any id carrying the prefix lands here, with or without the ":"
		// suffix.
		if (callBackId.contains(CONFIRMCALLBACK_SAVE)) {
			if (event.getResult().equals(MessageBoxResult.Yes)) {
				IFormView view = getView();
				if (view != null) {
					// The custom value is the entity node id set by the entity-level confirm;
					// batchDealNodes skips the default-valued fields, which the loop below
					// handles.
					Set<TreeNode> checkedNode = this.batchDealNodes(event.getCustomVaule(), true);
					TemplateFormCommonUtil.deleteParentNode(this.getView());

					// The field list is the text after the first ":", so
					// "confirmcallback_save:a,b" yields "a" and "b".
					String[] split = callBackId.split(":");
					String fieldStr = split[1];
					String[] fieldList = fieldStr.split(",");
					for (String fieldNumber : fieldList) {
						TreeNode treeNode = getTargetNode(fieldNumber);

						// 删除默认值维护信息
						DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("cusfieldentryentity");
						Iterator<DynamicObject> iterator = entryEntity.iterator();
						// 为了避免多次减1，声明两个变量
						int i = 0;
						int targetIndex = 0;
						while (iterator.hasNext()) {
							DynamicObject dynamicObject = iterator.next();
							boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("deffieldnumber"));
							if (!isFieldNumber) {
								i++;
								continue;
							}

							targetIndex = i;

							// 处理关联业务实体内容
							TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, view, mainEntityNumber, fieldNumber,
									true);
							// Clears the parent's "defvalprop" for this field, matching the
							// deleted default row.
							TemplateFormCommonUtil.updateParentEntry(view, mainEntityNumber, fieldNumber,
									"defvalprop", "");

							//更新右侧的显示
							TemplateFormCommonUtil.refreshChildEntryFieldDisplay(view, true);
							break;
						}
						view.getModel().deleteEntryRow("cusfieldentryentity", targetIndex);
					}
					// Editability is reset before the updated checked set is cached.
					treeHelper.resetEdit(view);
					EntityTreeServiceHelper.putCheckedNodeToCache(this.getView(), checkedNode);
				}
			} else {
				IFormView view = getView();
				if (view != null) {

					//1. 重置树形控件
					IDataModel model = view.getParentView().getModel();
					DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");

					List<String> unCheckedField = Lists.newArrayListWithExpectedSize(16);
					for (DynamicObject dyn : dynColl) {
						String fieldNumber = dyn.getString("fieldnumber");
						String entityNumber = dyn.getString("childentity");
						boolean isEntity = entityNumber.equals(mainEntityNumber);
						boolean isChecked = dyn.getBoolean("ischecked") || dyn.getBoolean("isimport");
						boolean isField = dyn.getBoolean("isfield");
						if (isEntity && isField && !isChecked) {
							unCheckedField.add(fieldNumber);
						}
					}

					if (CollectionUtils.isNotEmpty(unCheckedField)) {
						for (String nodeId : unCheckedField) {
							this.getTreeView().uncheckNode(nodeId);
						}
					}
				}
			}
		}
	}

	private TreeNode getTargetNode(String fieldNumber) {
		String rootNodeStr = this.getView().getPageCache().get("rootNode");
		TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
		List<TreeNode> children = rootNode.getChildren();
		List<String> fieldNumberList = Lists.newArrayList(fieldNumber);
		Set<TreeNode> treeNodeList = Sets.newHashSetWithExpectedSize(1);
		EntityTreeServiceHelper.checkNodes(children, fieldNumberList, treeNodeList);
		// The helper collects matches into the set. Optional.get throws NoSuchElementException
		// when the field number has no node in the cached tree.
		return treeNodeList.stream().findFirst().get();
	}

	/**
	 * Same lookup as getTargetNode for several numbers; the HashSet means the returned order is
	 * not the input order.
	 */
	private List<TreeNode> getTargetNodeList(List<String> fieldNumberList) {
		String rootNodeStr = this.getView().getPageCache().get("rootNode");
		TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
		List<TreeNode> children = rootNode.getChildren();
		Set<TreeNode> treeNodeList = Sets.newHashSetWithExpectedSize(1);
		EntityTreeServiceHelper.checkNodes(children, fieldNumberList, treeNodeList);
		return Lists.newArrayList(treeNodeList);
	}

	/**
	 * Recurses into the children of a node whose parent id equals nodeId; checked is passed along
	 * unchanged.
	 */
	private void checkChildren(String nodeId, Boolean checked, TreeNode rootNode) {
		String parentId = rootNode.getParentid();
		if (parentId.equals(nodeId)) {
			List<TreeNode> children = rootNode.getChildren();
			for (TreeNode treeNode : children) {
				this.checkChildren(treeNode.getId(), checked, treeNode);
			}
		}
	}

	private TreeView getTreeView() {
		// Same key as TREEVIEW.
		return this.getView().getControl("treeviewap");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		IDataModel parentModel = this.getView().getParentView().getModel();

		EntryGrid entryentity = this.getControl("treeentryentity");
		int[] selectRows = entryentity.getSelectRows();
		// With no selected row the operation runs unfiltered.
		if (selectRows == null || selectRows.length == 0) {
			return;
		}

		int rowNum = selectRows[0];

		DynamicObject dynamicObject = getModel().getEntryRowEntity("treeentryentity", rowNum);
		boolean isField = dynamicObject.getBoolean("isfield");
		// Entity header rows are not fields, so any operation started on one is cancelled before
		// it runs.
		if (!isField) {
			args.setCancel(true);
			return;
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		IFormView view = getView();
		IDataModel parentModel = this.getView().getParentView().getModel();
		String tmpltype = (String) parentModel.getValue("tmpltype");
		// "IMPT" in the parent's tmpltype, compared ignoring case, marks an import template and
		// drives every tree rebuild in this method.
		boolean isImportTpl = "IMPT".equalsIgnoreCase(tmpltype);

		String operationStatus = (String) this.getView().getFormShowParameter().getCustomParam("operationStatus");
		// In VIEW status the operation has already run, but none of the grid, parent or tree
		// syncing below happens.
		if (OperationStatus.VIEW.toString().equals(operationStatus)) {
			return;
		}

		// 新增自定义字段
		if (args.getOperateKey().equals("new")) {
			String cusFieldName = "";
			// New custom fields start with a generated space-only number and an empty name,
			// inserted after the selected row.
			String cusFieldNumber = this.getCusFieldNumber();
			createEntry(cusFieldNumber, cusFieldName);
		} else if (args.getOperateKey().equals("delete")) {
			EntryGrid entryentity = this.getControl("treeentryentity");
			int[] selectRows = entryentity.getSelectRows();
			if (selectRows == null || selectRows.length == 0) {
				return;
			}

			int rowNum = selectRows[0];
			DynamicObject dynamicObject = getModel().getEntryRowEntity("treeentryentity", rowNum);
			boolean isCusField = dynamicObject.getBoolean("iscusfield");
			String selectFieldNumber = dynamicObject.getString("fieldnumber");
			// 删除自定义字段的处理
			if (isCusField) {
				long cusFieldId = dynamicObject.getLong("cusfieldid");
				// The child row is deleted first, then its parent twin is found by cusfieldid, or
				// failing that by entity and field number.
				view.getModel().deleteEntryRow("treeentryentity", rowNum);
				// 获取其在父页面的index
				int fieldIndex = getParentEntryIndex(mainEntityNumber, selectFieldNumber, cusFieldId);
				parentModel.deleteEntryRow("tpltreeentryentity", fieldIndex);
				treeHelper.resetEdit(this.getView());
				view.getParentView().updateView("tpltreeentryentity");
				view.sendFormAction(view.getParentView());
				// 删除普通字段的处理
			} else {
				String entityMustInputField =
						TemplateFormCommonUtil.getEntityMustInputField(this.getView().getParentView().getModel(),
								mainEntityNumber);
				List<String> mustInputFieldList = Splitter.on(",").trimResults().omitEmptyStrings()
						.splitToList(entityMustInputField);
				// 必填字段删除，提示并返回
				if (mustInputFieldList.contains(selectFieldNumber)) {
					this.getView().showTipNotification(ResManager
							.loadKDString("该字段作为数据唯一替换值，不可删除。", HiesCommonRes.EntityTreeListPlugin_3.resId(),
									"hrmp-hies-common"));
					return;
				}

				// 当前字段被默认值公式关联就不允许删除
				Set<String> formulaRelFieldNumbers = MethodUtil.getFormulaRelFieldNumbers(mainEntityNumber, view);
				if (CollectionUtils.isNotEmpty(formulaRelFieldNumbers) && formulaRelFieldNumbers.contains(selectFieldNumber)) {
					this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString(
									"字段【%1$s】被字段默认值公式关联，请取消关联后再进行删除。",
									HiesCommonRes.EntityTreeListPlugin_6.resId(), "hrmp-hies-common"), selectFieldNumber));
					return;
				}

				// 判断当前字段是否绑定了多类别类型，绑定了则不允许删除
				Map<String, Set<String>> itemClassTypePropMapProps = MethodUtil.itemClassTypePropMapProps(mainEntityNumber);
				Set<String> relItemClassTypeProps = itemClassTypePropMapProps.get(selectFieldNumber);
				if (CollectionUtils.isNotEmpty(relItemClassTypeProps)) {
					Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(this.getView());
					//已选字段包含当前关联的多类别字段
					if (CollectionUtils.isNotEmpty(checkedNode)) {
						Set<String> selectedNodeIds = checkedNode.stream().map(TreeNode::getId).collect(Collectors.toSet());
						relItemClassTypeProps.retainAll(selectedNodeIds);
						if (CollectionUtils.isNotEmpty(relItemClassTypeProps)) {
							this.getView().showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString(
											"请先删除多类别基础资料类型【%1$s】关联的多类别基础资料【%2$s】，再进行删除。",
											HiesCommonRes.EntityTreeListPlugin_9.resId(), "hrmp-hies-common"), selectFieldNumber,
									String.join(",", relItemClassTypeProps)));
							return;
						}
					}
				}

				TreeNode rootNode = SerializationUtils
						.fromJsonString(view.getPageCache().get("rootNode"), TreeNode.class);
				List<TreeNode> nodes = new ArrayList();
				search(rootNode, selectFieldNumber, nodes);
				MainEntityType mainType =
						EntityMetadataCache.getDataEntityType(mainEntityNumber);
				Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
				IDataEntityProperty property = allFields.get(selectFieldNumber);

				// 如果是多类别字段，判断是否关联的多类别类型字段排他
				if (property instanceof ItemClassProp) {
					String typePropFieldNumber = ((ItemClassProp) property).getTypePropName();
					search(rootNode, typePropFieldNumber, nodes);
					// A multi-category field without exactly one leaf for itself and one for its
					// type field stops the delete, as in checkTreeNode.
					if (nodes.size() != 2) {
						property = allFields.get(typePropFieldNumber);
						String message = String.format(Locale.ROOT, ResManager
										.loadKDString("字段【%1$s】为多类别基础资料，请将其关联基础资料类型【%2$s】配置为可引入",
												HiesCommonRes.EntityTreeListPlugin_5
														.resId(), "hrmp-hies-common"),
								selectFieldNumber, property.getName());
						view.showTipNotification(message);
						return;
					}

					// The type field is unlocked unless it is must-input; it stays checked.
					if (!mustInputFieldList.contains(typePropFieldNumber)) {
						// 判断如果不是必填
						// 多类别类型字段解锁
						TreeView treeView = this.getTreeView();
						TreeNode treeNode = nodes.get(1);
						treeNode.setDisabled(false);
						treeView.updateNode(treeNode);
					}
				}

				// 更新插件分录中当前字段选中的状态
				DynamicObject dyn = view.getModel().getEntryEntity("treeentryentity").get(rowNum);
				dyn.set("ischecked", false);
				dyn.set("isimport", false);

				// 更新父页面对应的实体字段选中状态
				TemplateFormCommonUtil.updateParentEntry(view, dyn.getString("childentity"),
						selectFieldNumber, "ischecked", false);
				TemplateFormCommonUtil.updateParentEntry(view, dyn.getString("childentity"),
						selectFieldNumber, "isimport", false);

				// 在下次打开的时默认分录中设置禁用
				TemplateFormCommonUtil.cacheDisableEntry(view, selectFieldNumber, rowNum);
				// 最后触发删除，在树控件中更新
				view.getModel().deleteEntryRow("treeentryentity", rowNum);

				// Rebuilds the tree so the deleted field's node shows unchecked, then re-applies
				// checks and editability.
				TreeNode treeNode = treeHelper.reBuildWholeTree(isImportTpl, "", false);
				treeHelper.initCheckedNodeMap(this.getView(), treeNode);
				treeHelper.setRootNode(treeNode);
				treeHelper.resetCheckedNode(this.getView());
				treeHelper.resetEdit(this.getView());
			}

			//更新右侧的显示
			TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView(), true);
		} else if (args.getOperateKey().equals("moveentryup") || args.getOperateKey().equals("moveentrydown")) {
			// A move changes row order only, so editability and the right-hand display are
			// refreshed without touching the tree.
			treeHelper.resetEdit(this.getView());
			TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView(), true);
		}
	}

	/**
	 * 新增自定义字段编号
	 *
	 * @return 字段编号
	 */
	private String getCusFieldNumber() {
		String fieldNumber = CUSFIELD_FIELDNUMBER;
		StringBuilder sb = new StringBuilder();
		sb.append(fieldNumber);
		// Checks only the child grid: with " " and "  " already present the loop stops at "   ".
		while (this.exsist(sb.toString())) {
			sb.append(CUSFIELD_FIELDNUMBER);
		}
		return sb.toString();
	}

	private boolean exsist(String fieldNumber) {
		// Linear scan; a null field number in a row never matches because the candidate is the
		// receiver of equals.
		DynamicObjectCollection dynColl = getView().getModel().getEntryEntity("treeentryentity");
		for (DynamicObject dyn : dynColl) {
			String dynFieldNumber = dyn.getString("fieldnumber");
			if (fieldNumber.equals(dynFieldNumber)) {
				return true;
			}
		}
		return false;
	}

	private void createEntry(String fieldNumber, String fieldName) {
		IFormView view = getView();
		IDataModel parentModel = this.getView().getParentView().getModel();
		String tmpltype = (String) parentModel.getValue("tmpltype");
		boolean isImportTpl = "IMPT".equalsIgnoreCase(tmpltype);

		EntryGrid entryentity = this.getControl("treeentryentity");
		int[] selectRows = entryentity.getSelectRows();
		// Without a selected row there is no position to insert at, so nothing is created.
		if (selectRows == null || selectRows.length == 0) {
			return;
		}

		int rowNum = selectRows[0];
		String cusfieldName = ResManager.loadKDString("(自定义字段)", HiesCommonRes.EntityTreeListPlugin_0.resId(),
				"hrmp-hies-common");

		// 生成新的主键，同时作为自定义字段id
		DynamicObjectType dynamicObjectType = getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
		// One generated id serves as row id and cusfieldid in both grids; the shared cusfieldid is
		// what updateParentEntry and getParentEntryIndex later use to pair the rows.
		Long id = DBServiceHelper.genLongIds("tpltreeentryentity", 1)[0];
		DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
		dynamicObject.set("id", id);
		dynamicObject.set("cusfieldid", id);
		dynamicObject.set("fieldnumber", fieldNumber);
		dynamicObject.set("tplentityname", cusfieldName);
		dynamicObject.set("childentity", mainEntityNumber);
		dynamicObject.set("fieldname", fieldName);
		dynamicObject.set("isfield", true);
		dynamicObject.set("ischecked", true);
		dynamicObject.set("iscusfield", true);
		dynamicObject.set("isimport", true);
		dynamicObject.set("imptattr", "");
		DynamicObject entity = getModel().getEntryRowEntity("treeentryentity", rowNum);
		String selectFieldNumber = entity.getString("fieldnumber");
		// Copying pid keeps the new row under the same parent node as the selected row in the tree
		// grid.
		dynamicObject.set("pid", entity.get("pid"));

		// The new row goes directly after the selected one; the returned index is used to read it
		// back.
		int newEntryIndex = ++rowNum;
		int newEntryRow = getModel().createNewEntryRow("treeentryentity", newEntryIndex, dynamicObject);
		// The same values are written again on the row read back from the model at the returned
		// index.
		DynamicObject newObject = getModel().getEntryEntity("treeentryentity").get(newEntryRow);
		newObject.set("fieldnumber", fieldNumber);
		newObject.set("tplentityname", cusfieldName);
		newObject.set("cusfieldid", id);
		newObject.set("childentity", mainEntityNumber);
		newObject.set("fieldname", fieldName);
		newObject.set("ischecked", true);
		newObject.set("isfield", true);
		newObject.set("iscusfield", true);
		newObject.set("isimport", true);
		newObject.set("imptattr", "");
		entryentity.selectRows(newEntryRow);

		// 更新父页面数据
		int fieldIndex = getParentEntryIndex(mainEntityNumber, selectFieldNumber);
		IFormView parentView = view.getParentView();
		DynamicObjectType pDynamicObjectType = parentView.getModel().getEntryEntity("tpltreeentryentity")
				.getDynamicObjectType();
		DynamicObject pDynamicObject = new DynamicObject(pDynamicObjectType);
		pDynamicObject.set("id", id);
		pDynamicObject.set("cusfieldid", id);
		pDynamicObject.set("fieldnumber", fieldNumber);
		pDynamicObject.set("childentity", mainEntityNumber);
		pDynamicObject.set("fieldname", fieldName);
		pDynamicObject.set("isfield", true);
		pDynamicObject.set("ischecked", true);
		pDynamicObject.set("iscusfield", true);
		pDynamicObject.set("isimport", true);
		pDynamicObject.set("imptattr", "");
		DynamicObject pEntity = this.getView().getParentView().getModel().getEntryRowEntity(
				"tpltreeentryentity",
				fieldIndex);
		pDynamicObject.set("pid", pEntity.get("pid"));

		// Inserted after the matching parent row, mirroring the child-side placement.
		int pFieldIndex = ++fieldIndex;
		int pEntryRow = this.getView().getParentView().getModel()
				.createNewEntryRow("tpltreeentryentity", pFieldIndex, pDynamicObject);

		DynamicObject pNewObject = parentView.getModel().getEntryEntity("tpltreeentryentity")
				.get(pEntryRow);
		pNewObject.set("fieldnumber", fieldNumber);
		pNewObject.set("cusfieldid", id);
		pNewObject.set("childentity", mainEntityNumber);
		pNewObject.set("fieldname", fieldName);
		pNewObject.set("ischecked", true);
		pNewObject.set("isfield", true);
		pNewObject.set("iscusfield", true);
		pNewObject.set("isimport", true);
		pNewObject.set("imptattr", "");
		parentView.updateView("tpltreeentryentity");
		// Pushes the parent's updated entry to the client from this child view.
		view.sendFormAction(parentView);

		// 重置树控件
		TreeNode treeNode = treeHelper.reBuildWholeTree(isImportTpl, "", false);
		treeHelper.initCheckedNodeMap(this.getView(), treeNode);
		treeHelper.setRootNode(treeNode);
		treeHelper.resetCheckedNode(this.getView());
		treeHelper.resetEdit(this.getView());
		// Re-selects the new row after the rebuild and reset, which come after the first
		// selection.
		entryentity.selectRows(newEntryRow);
	}

	private void showCusFieldConfForm() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hies_cusfieldconf");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("440");
		styleCss.setHeight("330");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		// Closing this modal returns to closedCallBack under CONFIRMCALLBACK_SAVE, which expects a
		// map holding "fieldname" and "fieldnumber".
		showParameter.setCloseCallBack(new CloseCallBack(this, CONFIRMCALLBACK_SAVE));
		this.getView().showForm(showParameter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		final IClientViewProxy proxy = getView().getService(IClientViewProxy.class);

		IDataModel model = this.getModel();
		IDataModel parentModel = this.getView().getParentView().getModel();
		String propertyName = args.getProperty().getName();

		String entryEntity = args.getProperty().getParent().getName();

		ChangeData[] changeSet = args.getChangeSet();
		// Only the first change in the set is handled; its row index addresses every row-level
		// update below.
		Object newValue = changeSet[0].getNewValue();
		Object oldValue = changeSet[0].getOldValue();
		int row = args.getChangeSet()[0].getRowIndex();
		IFormView view = this.getView();
		// Field number and name edits sync to the parent; the other properties only adjust this
		// grid.
		if (!"fieldnumber".equals(propertyName) && !"fieldname".equals(propertyName)) {
			if ("issheet".equals(propertyName)) {
				// "1" enables the base-data picker cell for that row. Any other value disables it,
				// clears both picked-field values and sets the flag back to "0".
				if ("1".equals(newValue)) {
					view.setEnable(Boolean.TRUE, row, "sheetbdfieldnames");
				} else {
					view.setEnable(Boolean.FALSE, row, "sheetbdfieldnames");
					model.setValue("sheetbdfields", null, row);
					model.setValue("sheetbdfieldnames", null, row);
					model.setValue("issheet", "0", row);
				}
			} else if ("sheetbdfieldnames".equals(propertyName)) {
				// Clearing the displayed names also clears the stored field values, so the two
				// never disagree.
				if (StringUtils.isBlank(newValue)) {
					// 清空后台维护的字段识别标识
					model.setValue("sheetbdfields", null, row);
					model.setValue("sheetbdfieldnames", null, row);
				}
			} else if ("ismustinput".equals(propertyName)) {
				// Maps each multi-category field to its type field. When a field becomes
				// must-input, its type field's row is forced to must-input and locked; when it
				// stops, the type row is only unlocked and keeps its value. Only the first
				// matching row is touched.
				Map<String, String> itemClassPropMapTypes =
						MethodUtil.itemClassPropMapTypes(mainEntityNumber);
				if (MapUtils.isNotEmpty(itemClassPropMapTypes)) {
					DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity", row);
					String fieldNumber = rowEntity.getString("fieldnumber");
					String relItemClassTypePropId = itemClassPropMapTypes.get(fieldNumber);
					if (StringUtils.isBlank(relItemClassTypePropId)) {
						return;
					}

					boolean isMustInput = rowEntity.getBoolean("ismustinput");
					DynamicObjectCollection collection = getModel().getEntryEntity("treeentryentity");
					for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
						DynamicObject dyn = collection.get(rowNum);
						String dynFieldNumber = dyn.getString("fieldnumber");
						if (relItemClassTypePropId.equals(dynFieldNumber)) {
							if (isMustInput) {
								model.setValue("ismustinput", Boolean.TRUE, rowNum);
								view.setEnable(Boolean.FALSE, rowNum, "ismustinput");
							} else {
								view.setEnable(Boolean.TRUE, rowNum, "ismustinput");
							}
							return;
						}
					}
				}
			}
		} else if ("treeentryentity".equals(entryEntity)) {
			DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity", row);
			String childEntity = rowEntity.getString("childentity");
			String fieldNumber = rowEntity.getString("fieldnumber");
			Long id = rowEntity.getLong("id");
			boolean isCusField = rowEntity.getBoolean("iscusfield");
			boolean isField = rowEntity.getBoolean("isfield");
			DynamicObjectCollection collection = getModel().getEntryEntity("treeentryentity");
			// Only edits in this grid reach the parent, handing over the old value so a renamed
			// custom field can still be found.
			updateParentEntry(view, row, propertyName, newValue, oldValue);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (HRStringUtils.equals(CONFIRMCALLBACK_SAVE, actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData instanceof Map) {
				Map<String, Object> data = (Map<String, Object>) returnData;
				// The returned name arrives as an OrmLocaleValue; its string form becomes the
				// field name.
				OrmLocaleValue fieldName = (OrmLocaleValue) data.get("fieldname");
				String fieldNumber = (String) data.get("fieldnumber");
				this.createEntry(fieldNumber, fieldName.toString());
			}
		} else if (HRStringUtils.equals(CONFIRMCALLBACK_SELECTBDFIELD, actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData instanceof Map) {
				EntryGrid entryentity = this.getControl("treeentryentity");
				int[] selectRows = entryentity.getSelectRows();
				if (selectRows == null || selectRows.length == 0) {
					return;
				}
				int rowNum = selectRows[0];
				Map<String, Object> data = (Map<String, Object>) returnData;
				String selectFieldName = (String) data.get("selectfieldname");
				String selectFieldValue = (String) data.get("selectfieldvalue");

				// Name and value are written to the first selected row; the name change then runs
				// through propertyChanged's "sheetbdfieldnames" branch.
				getModel().setValue("sheetbdfieldnames", selectFieldName, rowNum);
				getModel().setValue("sheetbdfields", selectFieldValue, rowNum);
			}
		}
	}

	/**
	 * Returns the index of the first parent row for this entity and field number, or 0 when none
	 * matches, so a miss points at the first row.
	 */
	private int getParentEntryIndex(String mainEntityNumber, String fieldNumber) {
		DynamicObjectCollection collection = this.getView().getParentView().getModel().getEntryEntity(
				"tpltreeentryentity");
		Iterator<DynamicObject> iterator = collection.iterator();
		int i = 0;
		// 为了避免多次减1，声明两个变量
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
	 * Tries cusfieldid first; failing that, it matches custom-field rows by entity and field
	 * number. Like the overload above, it returns 0 when neither pass finds a row.
	 */
	private int getParentEntryIndex(String mainEntityNumber, String fieldNumber, Long cusFieldId) {
		DynamicObjectCollection collection = this.getView().getParentView().getModel().getEntryEntity(
				"tpltreeentryentity");
		Iterator<DynamicObject> idIterator = collection.iterator();
		Iterator<DynamicObject> iterator = collection.iterator();
		// 为了避免多次减1，声明两个变量
		int i = 0;
		int targetIndex = 0;
		// 需要保证启用按钮优先于自定义字段（启用按钮以id作唯一标识，自定义字段以fieldNumber,以及实体作为唯一标识）
		boolean isTarget = false;
		while (idIterator.hasNext()) {
			DynamicObject dynamicObject = idIterator.next();
			// The Long argument is unboxed, so the comparison is numeric.
			boolean isTargetId = (dynamicObject.getLong("cusfieldid") == cusFieldId);
			if (isTargetId) {
				targetIndex = i;
				isTarget = true;
				break;
			}
			i++;
		}

		if (!isTarget) {
			// 重置变量
			i = 0;
			while (iterator.hasNext()) {
				DynamicObject dynamicObject = iterator.next();
				boolean isEntityId = mainEntityNumber.equals(dynamicObject.getString("childentity"));
				boolean isCusField = dynamicObject.getBoolean("iscusfield");
				boolean isFieldNumber = dynamicObject.getString("fieldnumber").equals(fieldNumber);
				if (isCusField && isEntityId && isFieldNumber) {
					targetIndex = i;
					break;
				}
				i++;
			}
		}
		return targetIndex;
	}

	public void beforeClick(BeforeClickEvent evt) {
		String operateKey = ((Control) evt.getSource()).getKey();

		if ("sheetbdfieldnames".equalsIgnoreCase(operateKey)) {
			this.showAllFieldF7();
			// The click is explicitly not cancelled, so the picker opens alongside the normal
			// click.
			evt.setCancel(false);
		}
	}

	private void showAllFieldF7() {
		EntryGrid entryGrid = getView().getControl("treeentryentity");
		// With no selected row there is no field to configure, and nothing opens.
		int[] selectRows = entryGrid.getSelectRows();

		if (selectRows == null || selectRows.length == 0) {
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hies_bdsheetfieldconf");
		showParameter.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		int rowNum = selectRows[0];
		DynamicObject entity = getModel().getEntryRowEntity("treeentryentity", rowNum);
		// 当前选中要配置基础资料的字段
		String selectFieldNumber = entity.getString("fieldnumber");
		// 当前选中要配置的单据实体
		String billFormId = getView().getFormShowParameter().getOpenStyle().getTargetKey();
		// Metadata here comes from the open style's target key, not from mainEntityNumber.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
		Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
		IDataEntityProperty property = allFields.get(selectFieldNumber);
		List<CustomTabPage> customTabPages = new ArrayList<>();
		// A multi-category field gets one tab per base entity allowed by its type field; an empty
		// list stops with a tip naming the type field.
		if (property instanceof ItemClassProp) {
			String typePropFieldNumber = ((ItemClassProp) property).getTypePropName();
			IDataEntityProperty typeProperty = allFields.get(typePropFieldNumber);
			List<String> baseEntityIds = ((ItemClassTypeProp) typeProperty).getBaseEntityIds();
			if (CollectionUtils.isEmpty(baseEntityIds)) {
				String message = String.format(Locale.ROOT, ResManager.loadKDString(
						"字段【%1$s】为多类别基础资料，其关联基础资料类型【%2$s】的多类别基础资料类型属性不能为空",
						HiesCommonRes.EntityTreeListPlugin_7.resId(), "hrmp-hies-common"), selectFieldNumber,
						typeProperty.getName());
				this.getView().showTipNotification(message);
				return;
			}

			for (String baseEntityId : baseEntityIds) {
				MainEntityType baseEntityType =
						EntityMetadataCache.getDataEntityType(baseEntityId);
				CustomTabPage customTabPage =
						new CustomTabPage(baseEntityId, baseEntityType.getDisplayName().getLocaleValue());
				customTabPages.add(customTabPage);
			}
		} else {
			String baseEntityId;
			// Other fields are read as multi or single base-data properties, and their single base
			// entity becomes the only tab.
			if (property instanceof MulBasedataProp) {
				baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
			} else {
				baseEntityId = ((BasedataProp) property).getBaseEntityId();
			}

			MainEntityType baseEntityType =
					EntityMetadataCache.getDataEntityType(baseEntityId);
			CustomTabPage customTabPage =
					new CustomTabPage(baseEntityId, baseEntityType.getDisplayName().getLocaleValue());
			customTabPages.add(customTabPage);
		}
		showParameter.getCustomParams().put("customTabPages", customTabPages);
		// The current picked values go along so the picker can show them.
		showParameter.getCustomParams().put("sheetbdfields", getModel().getValue("sheetbdfields"));
		// This second setCloseCallBack replaces the one set above, so the closed event carries
		// CONFIRMCALLBACK_SELECTBDFIELD.
		showParameter.setCloseCallBack(new CloseCallBack(this, CONFIRMCALLBACK_SELECTBDFIELD));
		this.getView().showForm(showParameter);
	}

}
