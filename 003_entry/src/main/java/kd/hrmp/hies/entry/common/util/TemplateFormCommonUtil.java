/*
 * Static helpers for a template configuration form whose parent view holds a tab control,
 * "objtabap", with one embedded child form, "hies_entrytplfieldconf", per entity tab. Adding a tab
 * builds the tab page at runtime, shows the child inside it and records the tab and the child's
 * page id as JSON maps in the parent page cache under "tabPage" and "tabPageId", both keyed by tab
 * page key. Later refresh calls use the "tabPageId" map to reach the child view and recompute
 * per-row enable states from the template type and comma-separated unique and cancel-unique field
 * lists. Edits in the child's "treeentryentity" rows are mirrored into the parent's
 * "tpltreeentryentity" rows matched by childentity and fieldnumber. Rows removed from the child
 * tree are serialized into the child page cache under "disableEntry", so checking the field again
 * restores the row with its old values.
 */
package kd.hrmp.hies.entry.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dtx.util.DynamicObjectSerializeUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.dto.CustomTabPageId;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.util.EntityTreeServiceHelper;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hr.hies.common.util.TemplateUtil;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hr.hies.common.constant.TemplateConfConst;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state; the one field is a constant, so every method reads and writes state
 * only through the view, model and page cache it is given.
 */
public class TemplateFormCommonUtil implements TemplateConfConst {

    /**
     * Appended to a tab page key to build the key and id of the flex panel inside that tab page,
     * so key "abc" gives a panel keyed "abcpanel".
     */
    private static final String KEY_PANEL_SUFFIX = "panel";

    /**
     * ResManager.loadKDString takes the fallback text, the resource id and the resource project,
     * and returns the translation for the current language when one exists.
     */
    public static String getResIfImportTip() {
        return ResManager.loadKDString("是否引入", HiesEntryRes.TemplateFormCommonUtil_0.resId(),
            "hrmp-hies-entry");
    }

    /**
     * Same lookup as the import tip, using the second resource id of this class.
     */
    public static String getResIfExportTip() {
        return ResManager.loadKDString("是否引出", HiesEntryRes.TemplateFormCommonUtil_1.resId(),
            "hrmp-hies-entry");
    }

    /**
     * 获取集合中所有单据条目，根据字段获取对应的id集合
     *
     * @return 拿到的id属性集合
     */
    public static Set<String> getAllListIdSet(IDataModel iDataModel, String listKey, String idPropertyName) {
        // A set is used so duplicate ids across rows collapse into one; the row count from
        // getEntryRowCount bounds the walk over the entry collection.
        Set<String> idSet = new HashSet<>();
        int listRowCount = iDataModel.getEntryRowCount(listKey);
        String id = null;
        DynamicObjectCollection entryEntity = iDataModel.getEntryEntity(listKey);
        for (int index = 0; index < listRowCount; index++) {
            // Three value shapes give an id: a plain string, a referenced data object whose
            // primary key is used, and a Long; a reference with primary key 1001 adds "1001".
            Object value = entryEntity.get(index).get(idPropertyName);
            if (value instanceof String) {
                id = (String) value;
            } else if (value instanceof DynamicObject) {
                id = ((DynamicObject) value).getPkValue().toString();
            } else if (value instanceof Long) {
                id = value.toString();
            }
            // StringUtils.isEmpty is true for both null and "", so the returned set holds neither.
            if (!StringUtils.isEmpty(id)) {
                idSet.add(id);
            }
        }
        return idSet;
    }

    /**
     * 构建页签
     *
     * @param formView          父窗体视图
     * @param tabPage           tabPage
     * @param number            模板父页面所配置实体编码
     * @param isImport          是否引入
     * @param isDownloadCond    条件是否下载
     * @param isOpen            是否开启
     * @param isClear           是否清空
     * @param canEdit           是否可编辑
     * @param baseCanEdit       是否基础数据可编辑
     * @param uniqueval         唯一主键
     * @param dataMap           引用主键
     * @param operationStatus   操作状态
     */
    public static void addTabPageNew(IFormView formView, CustomTabPage tabPage, String number,
                                  boolean isImport, boolean isDownloadCond,
                                     Boolean isOpen, Boolean isClear,Boolean canEdit,Boolean baseCanEdit,
                                     String uniqueval,Map<String, LinkedHashMap<String, Object>> dataMap,
                                     OperationStatus operationStatus) {

        // "objtabap" is the tab control on the parent form that receives the new page; the same
        // key is read by removeTabPage and activeTabPage.
        Container container = formView.getControl("objtabap");

        // 创建 TabPageAp
        TabPageAp tabPageAp = new TabPageAp();
        // The tab page key serves as control id and control key here, as target key for
        // showFormInContainer and as the map key in both page caches, so it has to be unique among
        // the open tabs.
        tabPageAp.setId(tabPage.getTabPageKey());
        tabPageAp.setKey(tabPage.getTabPageKey());
        tabPageAp.setName(new LocaleString(tabPage.getTabPageName()));

        // A flex panel is nested in the tab page and keyed by the tab key plus the panel suffix.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(tabPage.getTabPageKey() + TemplateFormCommonUtil.KEY_PANEL_SUFFIX);
        flexPanelAp.setId(tabPage.getTabPageKey() + TemplateFormCommonUtil.KEY_PANEL_SUFFIX);
        flexPanelAp.createControl();

        tabPageAp.getItems().add(flexPanelAp);

        // The tab page control is built from the metadata objects and appended to the container;
        // updateView then pushes the new page to the client before the child form is shown into
        // it.
        container.addControls(Lists.newArrayList(tabPageAp.createControl()));
        formView.updateView("objtabap");
        // These parameters travel to the child form; dataMap is turned into one JSON string with
        // fastjson so the whole nested map fits into a single parameter.
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(10);
        customParams.put("entityId", number);
        customParams.put("isImport", isImport);
        customParams.put("isOpen", isOpen);
        customParams.put("isClear", isClear);
        customParams.put("canEdit", canEdit);
        customParams.put("baseCanEdit", baseCanEdit);
        customParams.put("isDownloadCond", isDownloadCond);
        customParams.put("mainentityuniqueval", uniqueval);
        customParams.put("datamap", JSON.toJSONString(dataMap));
        customParams.put("operationStatus", operationStatus);
        // The tab description goes into the "tabPage" cache first; showFormInContainer then stores
        // the child page id under "tabPageId", so after this call both caches hold an entry for
        // the tab key.
        putTabPageToCache(formView, tabPage);
        TemplateFormCommonUtil.showFormInContainer(formView, tabPage.getTabPageKey(), customParams);
    }

    /**
     * 构建页签
     *
     * @param formView          父窗体视图
     * @param tabPage           tabPage
     * @param number            模板父页面所配置实体编码
     * @param isImport          是否引入
     * @param isDownloadCond    条件是否下载
     * @param isOpen            是否开启
     * @param isClear            是否清空
     * @param canEdit           是否可编辑
     * @param baseCanEdit       是否基础数据可编辑
     * @param uniqueval         唯一主键
     * @param dataMap       引用主键
     * @param operationStatus   操作状态
     */
    public static void addTabPage(IFormView formView, CustomTabPage tabPage, String number,
                                  boolean isImport, boolean isDownloadCond,
                                  Boolean isOpen, Boolean isClear,Boolean canEdit,Boolean baseCanEdit,
                                  String uniqueval,Map<String, LinkedHashMap<String, Object>> dataMap,
                                  OperationStatus operationStatus) {

        // Builds the tab exactly as addTabPageNew does: a tab page whose id and key are the tab
        // key, holding one flex panel keyed with the panel suffix.
        Container container = formView.getControl("objtabap");

        // 创建 TabPageAp
        TabPageAp tabPageAp = new TabPageAp();
        tabPageAp.setId(tabPage.getTabPageKey());
        tabPageAp.setKey(tabPage.getTabPageKey());
        tabPageAp.setName(new LocaleString(tabPage.getTabPageName()));

        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(tabPage.getTabPageKey() + TemplateFormCommonUtil.KEY_PANEL_SUFFIX);
        flexPanelAp.setId(tabPage.getTabPageKey() + TemplateFormCommonUtil.KEY_PANEL_SUFFIX);
        flexPanelAp.createControl();

        tabPageAp.getItems().add(flexPanelAp);

        // 创建实体页签区域  添加到 Para Container 中
        container.addControls(Lists.newArrayList(tabPageAp.createControl()));
        // The container is refreshed on the client before any form is shown into the new page.
        formView.updateView("objtabap");
        // Same ten parameters as addTabPageNew; showFormInContainer adds an eleventh,
        // entryEntityKey, before the child form is opened.
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(10);
        customParams.put("entityId", number);
        customParams.put("isImport", isImport);
        customParams.put("isOpen", isOpen);
        customParams.put("isClear", isClear);
        customParams.put("canEdit", canEdit);
        customParams.put("baseCanEdit", baseCanEdit);
        customParams.put("isDownloadCond", isDownloadCond);
        customParams.put("mainentityuniqueval", uniqueval);
        customParams.put("datamap", JSON.toJSONString(dataMap));
        customParams.put("operationStatus", operationStatus);
        // Caching the tab before showing the form keeps the "tabPage" and "tabPageId" maps in step
        // for this key.
        putTabPageToCache(formView, tabPage);
        // 在 Container 中，显示表单
        TemplateFormCommonUtil.showFormInContainer(formView, tabPage.getTabPageKey(), customParams);
    }

    /**
     * 刷新页面
     *
     * @param parentView          父窗体视图
     * @param tabPageKey           tabPageKey
     * @param mustInputField       必录字段
     * @param cancelUnique         取消唯一字段
     * @param isEnable             是否启用编辑
     */
    public static void refreshTabPage(IFormView parentView,String tabPageKey, String mustInputField,
                                     String cancelUnique,Boolean isEnable) {
        // When no child page id is cached for the key, as before the tab is added, the whole
        // method does nothing.
        CustomTabPageId customTabPageId = getTabPageIdCache(parentView, tabPageKey);
        IDataModel parentModel = parentView.getModel();
        String value = (String) parentModel.getValue("tmpltype");
        // Compared without regard to case, so "impt" also counts as an import template; for any
        // other value, including null, only the parent-node locking below runs.
        boolean isImport = "IMPT".equalsIgnoreCase(value);//是否导入

        // OprCategory.isUpdate decides from the import type whether the import checkboxes of
        // unique fields are locked on every row.
        String importType = (String) parentModel.getValue("importtype");
        boolean isUpdateType = OprCategory.isUpdate(importType);

        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView childView = parentView.getView(customTabPageId.getTabPageId());
            IDataModel model = childView.getModel();
            childView.updateView("treeentryentity");
            // 获取配置实例 
            DynamicObjectCollection dynColl = model.getEntryEntity("treeentryentity");
            // A data entity that was not loaded from the database is a new configuration; only
            // then is the must-input flag forced on, so saved choices of existing templates are
            // kept.
            boolean isNew = !model.getDataEntity().getDataEntityState().getFromDatabase();
            for (int row = 0;row < dynColl.size(); row++) {
                DynamicObject dyn = dynColl.get(row);
                String fieldNumber = (String) dyn.get("fieldnumber");
                String fieldName = dyn.getString("fieldname");

                // A blank field name marks a group (parent) row; its descriptive and attribute
                // columns are locked for import and export templates alike.
                if(isParentNode(fieldName)){
                    childView.setEnable(false, row, "entitydescription", "displayname", "fieldimportdesc", "imptattr", "exptattr");
                }

                // Group rows and every row of an export template stop here, so the unique and
                // cancel-unique rules touch only field rows of import templates.
                if (StringUtils.isBlank(fieldNumber) || !isImport) {
                    continue;
                }
                // With mustInputField "a,b" and a row whose field number is "b", a new template
                // gets must-input on that row, and an update import type also locks its must-input
                // and import checkboxes.
                if (isUniqueval(mustInputField, fieldNumber)) {
                    if (isNew) {
                        TemplateUtil.setIsMustInputTrue(model, row);
                    }
                    //更新状态或更新主键  引入按钮和引入必录控制为不可编辑
                    if (isUpdateType) {
                        childView.setEnable(false, row, "ismustinput", "isimport");
                    }
                }
                // This check runs after the unique check, so a field found in both lists ends with
                // must-input and import cleared and, for update types, with the checkboxes
                // unlocked again because this enable call comes later.
                if (isCancelUnique(cancelUnique, fieldNumber)) {
                    TemplateUtil.setIsMustInputFalse(model, row);
                    TemplateUtil.setIsImportFalse(model, row);
                    if (isUpdateType) {
                        //更新状态或更新主键  引入按钮和引入必录控制为可编辑
                        childView.setEnable(true, row, "ismustinput", "isimport");
                    }
                }
            }
            // 刷新子页面数据层
            refreshChildEntryFieldDisplay(childView);
            // The child view was changed while handling the parent's request, so its pending
            // client actions have to be sent along with the parent's response.
            parentView.sendFormAction(childView);
        }
    }

    private static boolean isParentNode(String fieldName){
       // StringUtils.isBlank treats null, "" and whitespace alike, so rows without any field name
       // count as parent nodes.
       return  StringUtils.isBlank(fieldName);
    }

    private static boolean isUniqueval(String mainentityuniqueval, String fieldNumber) {
        boolean isUniqueval = false;
        // Splits on bare commas with no trimming: for the list "a, b" the token is " b", so the
        // field "b" does not match; a blank list matches nothing.
        if(StringUtils.isNotBlank(mainentityuniqueval)) {
            String[] split = mainentityuniqueval.split(",");
            List<String> uniquevalList = Arrays.asList(split);
            if (uniquevalList.contains(fieldNumber)) {
                isUniqueval = true;
            }
        }
        return isUniqueval;
    }

    private static boolean isCancelUnique(String cancelUnique, String fieldNumber) {
        boolean isCancelUnique = false;
        // Same exact-token rule as isUniqueval, applied to the cancel-unique list.
        if(StringUtils.isNotBlank(cancelUnique)) {
            String[] split = cancelUnique.split(",");
            List<String> uniquevalList = Arrays.asList(split);
            if (uniquevalList.contains(fieldNumber)) {
                isCancelUnique = true;
            }
        }
        return isCancelUnique;
    }

    /**
     * 在Container中，显示表单
     *
     * @param containerKey 控件标识
     */
    public static void showFormInContainer(IFormView formView, String containerKey,
        Map<String, Object> customParams) {

        // Every tab shows the same child form; which entity and which flags it works with come
        // only from the custom parameters.
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
        param.put("formId", "hies_entrytplfieldconf");

        // 创建FormShow参数
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        // A null or empty map keeps the defaults of the show parameter; entryEntityKey below is
        // added in either case.
        if (!CollectionUtils.isEmpty(customParams)) {
            showParameter.setCustomParams(customParams);
        }
        // The parent's "entrytype" value is read back in the child through getEntryEntityKey.
        showParameter.setCustomParam("entryEntityKey", formView.getModel().getValue("entrytype"));
        // 设置在容器中打开
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 设置要显示在的控件标识
        showParameter.getOpenStyle().setTargetKey(containerKey);

        // 显示表单
        formView.showForm(showParameter);
        // The page id exists only once showForm has run; storing it by container key lets
        // refreshTabPage and refreshTree find the child with parentView.getView.
        putTabPageIdToCache(formView, new CustomTabPageId(containerKey, showParameter.getPageId()));
    }

    /**
     * 移除页签
     */
    public static void removeTabPage(IFormView view, String tabPageKey) {
        // Deletes the tab control, drops its "tabPage" cache entry, and then returns focus to the
        // main entity tab.
        Tab tab = view.getControl("objtabap");
        tab.deleteControls(tabPageKey);
        removeTabPageCache(view, tabPageKey);
        // 选中主实体页签
        activeMainEntityTabPage(view);
    }

    /**
     * 移除页签及对应单据体
     */
    public static void removeTabPageAndEntry(IFormView view, String tabPageKey) {
        // Does the same tab removal as removeTabPage before deleting the parent rows that belong
        // to that tab.
        Tab tab = view.getControl("objtabap");
        tab.deleteControls(tabPageKey);
        removeTabPageCache(view, tabPageKey);
        // 选中主实体页签
        activeMainEntityTabPage(view);
        //删除列表子页签
        IDataModel model = view.getModel();
        // Rows are walked from the last to the first, so deleting a row does not shift the indexes
        // of rows not yet visited; with five rows, deleting row 3 leaves rows 0 to 2 in place.
        int rows = model.getEntryRowCount("tpltreeentryentity");
        for(int i=rows-1;i>=0;i--){
            String id = model.getValue("childentity",i).toString();
            // A row belongs to the tab when its childentity value, as a string, equals the tab
            // page key.
            if(id.equals(tabPageKey)){
                model.deleteEntryRow("tpltreeentryentity",i);
            }
        }
    }

    /**
     * 移除所有子页签，并清空父页面单据体信息
     */
    public static void removeAllTabPage(IFormView formView) {
        IDataModel model = formView.getModel();
        // 遍历tab页签删除
        LinkedHashMap<String, CustomTabPage> tabPageCache = getTabPageCache(formView);
        for (Map.Entry<String, CustomTabPage> customTabPageEntry : tabPageCache.entrySet()) {
            String key = customTabPageEntry.getKey();
            TemplateFormCommonUtil.removeTabPage(formView, key);
        }

        // Wrapping the delete in beginInit and endInit keeps the model from firing change events
        // while the parent entry is emptied.
        model.beginInit();
        model.deleteEntryData("tpltreeentryentity");
        model.endInit();
    }

    /**
     * 移除所有子页签，但父页面数据层扔存在，单据体信息不删
     */
    public static void removeAllTabPageExEntity(IFormView formView) {
        // 遍历tab页签删除
        LinkedHashMap<String, CustomTabPage> tabPageCache = getTabPageCache(formView);
        // Only the tab controls and their "tabPage" entries go; the parent model, including
        // "tpltreeentryentity", is not touched.
        for (Map.Entry<String, CustomTabPage> customTabPageEntry : tabPageCache.entrySet()) {
            String key = customTabPageEntry.getKey();
            TemplateFormCommonUtil.removeTabPage(formView, key);
        }
    }

    /**
     * 移除所有页签
     */
    public static void removeTabPage(IFormView formView) {
        // 遍历tab页签删除
        LinkedHashMap<String, CustomTabPage> tabPageCache = getTabPageCache(formView);
        // Same loop as removeAllTabPageExEntity; the parent entry rows stay.
        for (Map.Entry<String, CustomTabPage> customTabPageEntry : tabPageCache.entrySet()) {
            String key = customTabPageEntry.getKey();
            TemplateFormCommonUtil.removeTabPage(formView, key);
        }
    }

    /**
     * 查询主实体页签基本信息
     *
     * @param formView 表单
     * @return 主实体页签基本信息
     */
    public static LinkedHashMap<String, String> getAllEntity(IFormView formView) {
        // Holds at most one entry: key "id:number" of the selected main entity and its name as
        // value, so id 1001 and number "x" give the key "1001:x"; without a selected entity the
        // map is empty.
        LinkedHashMap<String, String> objectMap = new LinkedHashMap<>(16);
        // 实体
        DynamicObject mainDyObj = (DynamicObject) formView.getModel().getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            objectMap.put(mainDyObj.getString("id") + ":" + mainDyObj.getString("number"),
                mainDyObj.getString("name"));
        }
        return objectMap;
    }

    /**
     * 缓存tabPage
     *
     * @param formView 表单
     * @param tabPage  tabPage
     */
    public static void putTabPageToCache(IFormView formView, CustomTabPage tabPage) {
        // A read-modify-write of the JSON map; adding a key already present replaces its value
        // while the LinkedHashMap keeps its first position, so tab order stays the order tabs were
        // first added.
        String cacheTabPage = formView.getPageCache().get("tabPage");
        LinkedHashMap<String, CustomTabPage> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
            tabPageMap.put(tabPage.getTabPageKey(), tabPage);
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage,
                new TypeReference<LinkedHashMap<String, CustomTabPage>>() {
                });
            tabPageMap.put(tabPage.getTabPageKey(), tabPage);
        }
        formView.getPageCache().put("tabPage", JSON.toJSONString(tabPageMap));
    }

    /**
     * 缓存tabPageId
     *
     * @param formView  表单
     * @param tabPageId tabPage
     */
    public static void putTabPageIdToCache(IFormView formView, CustomTabPageId tabPageId) {
        // Same read-modify-write as putTabPageToCache, on the map of child page ids.
        String cacheTabPage = formView.getPageCache().get("tabPageId");
        LinkedHashMap<String, CustomTabPageId> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
            tabPageMap.put(tabPageId.getTabPageKey(), tabPageId);
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage,
                new TypeReference<LinkedHashMap<String, CustomTabPageId>>() {
                });
            tabPageMap.put(tabPageId.getTabPageKey(), tabPageId);
        }
        formView.getPageCache().put("tabPageId", JSON.toJSONString(tabPageMap));
    }

    /**
     * 获取页签信息
     *
     * @param formView 表单
     */
    public static LinkedHashMap<String, CustomTabPage> getTabPageCache(IFormView formView) {
        // Returns a newly parsed map each call, so changes to it are lost unless written back with
        // putTabPageToCache or removeTabPageCache.
        String cacheTabPage = formView.getPageCache().get("tabPage");
        LinkedHashMap<String, CustomTabPage> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage,
                new TypeReference<LinkedHashMap<String, CustomTabPage>>() {
                });
        }
        return tabPageMap;
    }

    /**
     * 获取页签Id信息
     *
     * @param formView 表单
     */
    public static LinkedHashMap<String, CustomTabPageId> getTabPageIdCache(IFormView formView) {
        // Blank cache gives an empty map; otherwise a freshly parsed copy of all page ids.
        String cacheTabPage = formView.getPageCache().get("tabPageId");
        LinkedHashMap<String, CustomTabPageId> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage,
                new TypeReference<LinkedHashMap<String, CustomTabPageId>>() {
                });
        }
        return tabPageMap;
    }

    /**
     * 获取特定页签id信息
     *
     * @param formView 表单
     */
    public static CustomTabPageId getTabPageIdCache(IFormView formView, String tabPageIdKey) {
        // Returns null both when the cache is blank and when the key has no entry; callers check
        // with ObjectUtils.isNotEmpty before use.
        String cacheTabPage = formView.getPageCache().get("tabPageId");
        LinkedHashMap<String, CustomTabPageId> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage,
                new TypeReference<LinkedHashMap<String, CustomTabPageId>>() {
                });
        }
        return tabPageMap.get(tabPageIdKey);
    }

    /**
     * 删除特定tabPage缓存信息
     *
     * @param formView   表单
     * @param tabPageKey 页签key
     */
    public static void removeTabPageCache(IFormView formView, String tabPageKey) {
        // The map is written back even when the cache was blank, so afterwards the key holds "{}"
        // instead of nothing.
        String cacheTabPage = formView.getPageCache().get("tabPage");
        LinkedHashMap<String, CustomTabPage> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage,
                new TypeReference<LinkedHashMap<String, CustomTabPage>>() {
                });
            tabPageMap.remove(tabPageKey);
        }
        formView.getPageCache().put("tabPage", JSON.toJSONString(tabPageMap));
    }

    /**
     * 选中指定页签
     *
     * @param formView 表单
     */
    public static void activeTabPage(IFormView formView, String tabPageKey) {
        // Activates the page of the "objtabap" tab control whose key is the given tab page key.
        Tab tab = formView.getControl("objtabap");
        tab.activeTab(tabPageKey);
    }

    /**
     * 激活主要实体页签
     *
     * @param formView 表单
     */
    public static void activeMainEntityTabPage(IFormView formView) {
        // The main entity tab is the one keyed by the primary key string of the "entity" field;
        // with no entity selected no tab changes.
        Tab tab = formView.getControl("objtabap");
        IDataModel model = formView.getModel();
        DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            tab.activeTab(mainDyObj.getPkValue().toString());
        }
    }

    public static String getEntityMustInputField(IDataModel model, String entityNumber) {
        // getAllEntityUnique holds only the selected main entity, so any other entity number
        // yields "" here.
        Map<String, Map<String, Object>> uniqueMap = TemplateFormCommonUtil.getAllEntityUnique(model);

        Map<String, Object> uniqueDataMap = uniqueMap.get(entityNumber);
        return ObjectUtils.isEmpty(uniqueDataMap) ? "": (String)uniqueDataMap.get("uniqueVal");
    }

    public static String getEntityMetaMustInputField(IDataModel model, String entityNumber) {
        // Collects the fields of one child entity from the parent entry whose field name contains
        // "*", joined with a trailing comma.
        DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dyn : dynColl) {
            String fieldNumber = (String) dyn.get("fieldnumber");
            String fieldName = dyn.getString("fieldname");
            String childEntityNumber = (String) dyn.get("childentity");
            if (!HRStringUtils.equals(childEntityNumber, entityNumber)) {
                continue;
            }
            // A row needs both a field number and a field name containing "*"; rows "a" and "b"
            // marked so give "a,b,", and String.split later drops the trailing empty token, so
            // isUniqueval sees ["a","b"].
            boolean isMustInput = StringUtils.isNotBlank(fieldNumber) && StringUtils.isNotBlank(fieldName) && fieldName.contains("*");
            if (isMustInput) {
                sb.append(fieldNumber).append(",");
            }
        }
        return sb.toString();
    }

    /**
     * 获取所有实体唯一字段
     *
     * @param model 表单模型
     * @return 所有实体唯一字段( key:实体number，value:唯一字段及取消唯一字段信息)
     */
    public static Map<String, Map<String, Object>> getAllEntityUnique(IDataModel model) {
        // Keyed by entity number; only the main entity is added, with a blank unique list stored
        // as "" and cancelUnique always an empty list.
        Map<String, Map<String, Object>> uniqueMap = new LinkedHashMap<>(16);
        DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            String entityNumber = mainDyObj.getString("number");
            Map<String, Object> data = new HashMap<>(2);
            String entityUnique = (String) model.getValue("mainentityuniqueval");
            data.put("uniqueVal", StringUtils.isBlank(entityUnique) ? "" : entityUnique);
            data.put("cancelUnique", new ArrayList<>());
            uniqueMap.put(entityNumber, data);
        }
        return uniqueMap;
    }

    /**
     * 把当前行数据更新到父页面中
     *
     * @param rowIndex 来源列表子页面当前修改的行
     * @param propertyName 要修改的属性
     */
    public static void updateParentEntry(IFormView view, int rowIndex, String propertyName, Object newValue) {
        // Reads the field number and entity of the given child row and then updates every parent
        // row that matches both, since the loop does not stop at the first match.
        DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        String fieldNumber = rowEntity.getString("fieldnumber");
        String entityId = rowEntity.getString("childentity");
        IDataModel parentDataModel = view.getParentView().getModel();
        DynamicObjectCollection collection = parentDataModel.getEntryEntity("tpltreeentryentity");
        for (DynamicObject dynamicObject : collection) {
            boolean isEntityId = entityId.equals(dynamicObject.getString("childentity"));
            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
            if (isEntityId && isFieldNumber) {
                Object obj = dynamicObject.get(propertyName);
                // For multilingual values the child's whole ILocaleString is copied instead of
                // newValue, so all language texts reach the parent, not just the current one.
                if (obj instanceof OrmLocaleValue) {
                    ILocaleString localeString = rowEntity.getLocaleString(propertyName);
                    dynamicObject.set(propertyName, localeString);
                } else {
                    // beginInit and endInit stop the parent model from firing change events for
                    // this mirrored write.
                    parentDataModel.beginInit();
                    dynamicObject.set(propertyName, newValue);
                    parentDataModel.endInit();
                }
            }
        }
        // Refreshes the parent grid and sends the parent's client actions together with this
        // child's response.
        view.getParentView().updateView("tpltreeentryentity");
        view.sendFormAction(view.getParentView());
    }

    /**
     * 条目字段树级节点回显
     * @param checkedNode   树型已选field节点集合
     * @param treeNode 节点
     * @param view 表单
     */
    public static void updateEntryField(Set<TreeNode> checkedNode, TreeNode treeNode,
                                        IFormView view, String entityId, String fieldNumber, Boolean newValue) {
        // Keeps the child row, the parent entry, the checked-node set and the "disableEntry" cache
        // consistent when a tree node is checked or unchecked.
        IDataModel model = view.getModel();
        String tmpltype = (String) view.getParentView().getModel().getValue("tmpltype");
        DynamicObjectCollection collection = model.getEntryEntity("treeentryentity");
        int i = 0;
        // targetIndex stays 0 when no row matches; because the unchecking branch only runs for a
        // non-zero index, neither an unmatched field nor the first row, the tree root, is deleted.
        int targetIndex = 0;
        for (DynamicObject dynamicObject : collection) {
            boolean isEntityId = entityId.equals(dynamicObject.getString("childentity"));
            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
            // Only the first row matching both entity and field number is updated and mirrored to
            // the parent.
            if (isEntityId && isFieldNumber) {
                targetIndex = i;
                dynamicObject.set("ischecked", newValue);
                dynamicObject.set("isimport", newValue);
                // 同步到父节点
                TemplateFormCommonUtil.updateParentEntry(view, entityId, fieldNumber,"ischecked", newValue);
                TemplateFormCommonUtil.updateParentEntry(view, entityId, fieldNumber,"isimport", newValue);
                break;
            }
            i++;
        }
        if (newValue) {
            // A node already in the checked set returns at once, skipping restoration and the grid
            // refresh at the end of the method.
            for (TreeNode node : checkedNode) {
                if (Objects.nonNull(node) && node.getId().equals(treeNode.getId())) {
                    return;
                }
            }
            // Looks the row up by node id, the same key unchecked stores it under when the row is
            // removed, so a field checked again comes back with its earlier values.
            DynamicObject dynamicObject = TemplateFormCommonUtil.getEntryFromCache(view, treeNode.getId());
            //父节点恢复
            createParentNode(view, dynamicObject);
            // 恢复子节点处理是否修改
            TemplateFormCommonUtil.creteNode(view, dynamicObject);

            // 禁用节点
            checkedNode.add(treeNode);
            // The grown checked set is written back to the page cache through
            // EntityTreeServiceHelper.
            EntityTreeServiceHelper.putCheckedNodeToCache(view, checkedNode);
            TemplateFormCommonUtil.updateParentEntry(view, entityId, fieldNumber,"ischecked", true);
            TemplateFormCommonUtil.updateParentEntry(view, entityId, fieldNumber,"isimport", true);
        } else {
            // 取消引入
            if (targetIndex != 0) {
                //从已选节点中移除
                TemplateFormCommonUtil.unchecked(checkedNode, treeNode.getId(),
                    view, treeNode.getId(), targetIndex);
            }
        }
        // The entry cache is refreshed from the model's current rows before the grid is redrawn,
        // so inserted or deleted rows show up on the client.
        view.getModel().updateEntryCache(model.getEntryEntity("treeentryentity"));
        view.updateView("treeentryentity");
    }

    /**
     * 新增字段节点
     * @param dynamicObject 节点信息
     */
    private static void creteNode(IFormView view, DynamicObject dynamicObject) {
        // Values are read from the cached row before the new row is created and then written onto
        // it; isimport and ischecked are forced to true, as the node is being checked again.
        String fieldNumber = dynamicObject.getString("fieldnumber");
        Object entitydescription = dynamicObject.get("entitydescription");
        Object displayname = dynamicObject.get("displayname");
        Object defvalprop = dynamicObject.get("defvalprop");
        Object defvalname = dynamicObject.get("defvalname");
        Object isimport = true;
        Object ismustinput = dynamicObject.get("ismustinput");
        Object ischecked = true;
        Object isfield = dynamicObject.get("isfield");
        Object isdownloadcond = dynamicObject.get("isdownloadcond");
        Object imptAttr = dynamicObject.get("imptattr");
        Object exptAttr = dynamicObject.get("exptattr");
        Object iscondgetdata = dynamicObject.get("iscondgetdata");
        Object fieldimportdesc = dynamicObject.get("fieldimportdesc");
        boolean isCusField = dynamicObject.getBoolean("iscusfield");
        int newEntryRow = 0;
        // Rows without a field number (group rows) use the overload that also takes row 1; field
        // rows use the overload without a row argument.
        if (StringUtils.isBlank(fieldNumber)) {
            newEntryRow = view.getModel().createNewEntryRow("treeentryentity", 1, dynamicObject);
        } else {
            newEntryRow = view.getModel().createNewEntryRow("treeentryentity", dynamicObject);
        }
        // The index returned by createNewEntryRow locates the row just added so the saved values
        // can be set on it.
        DynamicObject newObject = view.getModel().getEntryEntity("treeentryentity").get(newEntryRow);
        newObject.set("entitydescription", entitydescription);
        newObject.set("displayname", displayname);
        newObject.set("defvalprop", defvalprop);
        newObject.set("defvalname", defvalname);
        newObject.set("isimport", isimport);
        newObject.set("ischecked", ischecked);
        newObject.set("isfield", isfield);
        newObject.set("ismustinput", ismustinput);
        newObject.set("isdownloadcond", isdownloadcond);
        newObject.set("iscondgetdata", iscondgetdata);
        newObject.set("fieldimportdesc", fieldimportdesc);
        newObject.set("iscusfield", isCusField);
        newObject.set("imptattr", imptAttr);
        newObject.set("exptattr", exptAttr);
    }

    /**
     * 创建父节点
     * @param dynamicObject 节点数据
     */
    private static void createParentNode(IFormView view, DynamicObject dynamicObject) {
        // 判断父节点是否存在
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        // On an empty tree the root row is restored first from the "0" key, the key
        // deleteParentNode stores the root under, so the parent restore below has a root to hang
        // from.
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(entryEntity)) {
            DynamicObject rootEntry = TemplateFormCommonUtil.getEntryFromCache(view, "0");
            creteNode(view, rootEntry);
            TreeEntryGrid entryGrid = view.getControl("treeentryentity");
            entryGrid.setCollapse(false);
        }
        // Only one level is restored: when the direct parent is not in the grid, it is rebuilt
        // from the cache entry keyed by its pid.
        if (Objects.isNull(getParentNode(view, dynamicObject))) {
            Long pid = dynamicObject.getLong("pid");
            DynamicObject entryFromCache = TemplateFormCommonUtil.getEntryFromCache(view, String.valueOf(pid));
            creteNode(view, entryFromCache);
            TreeEntryGrid entryGrid = view.getControl("treeentryentity");
            entryGrid.setCollapse(false);
        }
    }

    /**
     * 获取父节点
     * @param dynamicObject 当前处理节点
     * @return DynamicObject
     */
    private static DynamicObject getParentNode(IFormView view, DynamicObject dynamicObject) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        DynamicObject parentObj = null;
        // Linear scan over the grid; when several rows share the pid as id, the last one wins, and
        // null means the parent row is not present.
        long pid = dynamicObject.getLong("pid");
        for (DynamicObject dyn : entryEntity) {
            long id = dyn.getLong("id");
            if (pid == id) {
                parentObj = dyn;
            }
        }
        return parentObj;
    }

    private static void refreshEdit(IFormView view, int targetIndex, boolean newValue, boolean isCusField, String tmpltype) {

    }

    /**
     * 控制按钮显示与隐藏
     * @param val  按钮状态
     * @param row  按钮开关所在行
     * @param tmpltype 模板类型
     * @param oldVal 引入的标识
     */
    private static void changeImportBtn(IFormView view,boolean val, int row, String tmpltype, String oldVal, String isSheet) {
        // The attribute column is "imptattr" for import templates and "exptattr" otherwise; the
        // matching "temp" column name is passed on too.
        Object newVal = null;
        String type = "IMPT".equalsIgnoreCase(tmpltype) ? "imptattr" : "exptattr";
        String typeTemp = "IMPT".equalsIgnoreCase(tmpltype) ? "imptattrtemp" : "exptattrtemp";
        IDataModel model = view.getModel();
        // Only imported rows get their attribute set; otherwise the row keeps the locked state
        // refreshChildEntryFieldDisplay gave it.
        if (val) {
            //是否引入有值时属性页签导入导出引入属性要设置
            String fieldnumber = (String) model.getValue("fieldnumber", row);
            // The entity number comes from the first row of the grid, not from this row.
            String entityNumber = (String) model.getEntryRowEntity("treeentryentity", 0).get("childentity");

            if ("IMPT".equalsIgnoreCase(tmpltype)) {
                Map<String, Map<String, Object>> importF7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil.getImportF7BdFormatConfig(entityNumber);
                updateImptExptAttr(view, type, typeTemp, row, importF7BdFormatConfig, fieldnumber, oldVal, isSheet);
            } else {
                Map<String, Map<String, Object>> exportF7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil.getExportF7BdFormatConfig(entityNumber);
                updateExptExptAttr(view, entityNumber, type, typeTemp, row, exportF7BdFormatConfig, fieldnumber);
            }
        }
    }

    private static void updateImptExptAttr(IFormView view, String type, String typeTemp, int row, Map<String, Map<String, Object>> f7BdFormatConfig, String fieldnumber,
                                           String oldVal, String isSheet) {
        IDataModel model = view.getModel();
        // Fields with no format entry are left as they are.
        Map<String, Object> formatConfigI = f7BdFormatConfig.get(fieldnumber);
        if (formatConfigI != null) {
            String newVal = (String) formatConfigI.get("val");
            // A value already on the row wins over the configured default: oldVal "" and config
            // "1" give "1", while oldVal "2" stays "2"; a blank sheet flag becomes "0".
            String val = StringUtils.isNotEmpty(oldVal) ? oldVal : newVal;
            String newIsSheet = StringUtils.isNotEmpty(isSheet) ? isSheet : "0";
            model.setValue(type, val, row);
            model.setValue("issheet", newIsSheet, row);
            // Only sheet mode "1" unlocks the sheet field names column.
            if("1".equals(newIsSheet)){
                view.setEnable(true,row,"sheetbdfieldnames");
            }
            view.updateView("treeentryentity", row);
            // The attribute column is editable only when the config's canEdit is the Boolean.TRUE
            // object; the chosen value is then mirrored to the parent row.
            if (formatConfigI.get("canEdit") == Boolean.TRUE) {
                view.setEnable(Boolean.TRUE, row, type);
            } else {
                view.setEnable(Boolean.FALSE, row, type);
            }
            // 更新了需要同步到父页面上去
            TemplateFormCommonUtil.updateParentEntry(view, row, type, val);
            view.setEnable(true, row, "issheet");
        }
    }

    private static void updateExptExptAttr(IFormView view, String entityId, String type, String typeTemp, int row, Map<String, Map<String, Object>> f7BdFormatConfig, String fieldnumber) {
        IDataModel model = view.getModel();
        IDataModel parentModel = view.getParentView().getModel();
        // The export attribute already saved in the parent for this entity and field is looked up
        // first; the loop stops at the first matching row.
        DynamicObjectCollection entryEntity = parentModel.getEntryEntity("tpltreeentryentity");
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        String exptAttr = "";
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            String entityNumber = next.getString("childentity");
            String field = next.getString("fieldnumber");
            if (HRStringUtils.equals(entityNumber, entityId)
                    && HRStringUtils.equals(field, fieldnumber)) {
                exptAttr = next.getString("exptattr");
                break;
            }
        }
        List<ComboItem> refProps = TemplateExportAttrUtil.getRefProps(entityId, fieldnumber, view.getParentView());
        Map<String, Object> formatConfigI = f7BdFormatConfig.get(fieldnumber);
        // Nothing happens unless the config has a non-empty "val" for this field.
        if (formatConfigI != null && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(formatConfigI.get("val"))) {
            String newVal = (String) formatConfigI.get("val");
            // A saved value beats the config default; a value "a,b" is split into ["a","b"] and
            // turned into display names for the visible column, while the raw value goes into
            // "exptattrtemp".
            String val = StringUtils.isNotEmpty(exptAttr) ? exptAttr : newVal;
            List<String> lists = Arrays.asList(StringUtils.split(val, ","));
            String displayName = TemplateExportAttrUtil.getExportPropsDisplayName(entityId, view, lists, row);
            // 存放展示名称用
            model.setValue(type, displayName, row);
            // 存放实际用的
            model.setValue("exptattrtemp", val, row);
            view.updateView("treeentryentity", row);
            // The column is editable only when more than one reference property is offered to
            // choose from.
            if (kd.bos.util.CollectionUtils.isNotEmpty(refProps) && refProps.size() > 1) {
                view.setEnable(Boolean.TRUE, row, type);
            } else {
                view.setEnable(Boolean.FALSE, row, type);
            }
            // 更新了需要同步到父页面上去
            TemplateFormCommonUtil.updateParentEntry(view, row, type, val);
        }
    }

    /**
     * 已选字段移除处理
     * @param checkedNode   树型已选field节点集合
     * @param nodeId 节点id
     */
    private static void unchecked(Set<TreeNode> checkedNode, String nodeId,
                                  IFormView view, int index, int targetIndex) {
        // 将条目数据缓存
        cacheDisableEntry(view, index, targetIndex);
        // The row is cached before it is deleted, because deleteEntryRow removes the only copy the
        // method can serialize.
        view.getModel().deleteEntryRow("treeentryentity", targetIndex);

        // 取消勾选
        checkedNode.removeIf(e -> e.getId().equals(nodeId));
    }

    /**
     * 从缓存中获取条目 (属性页签禁用并恢复使用)
     *
     * @param index 被删除值的索引
     */
    private static DynamicObject getEntryFromCache(IFormView view, int index) {
        // The map is keyed by the string form of the index, matching how the int writer's keys
        // come back after the JSON round trip.
        String jsonStr = view.getPageCache().get("disableEntry");
        Map<String, String> disableEntryMap;
        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity")
                .getDynamicObjectType();
        // The stored string is a serialized one-element array; its first element is the row.
        Object[] cacheObject = DynamicObjectSerializeUtil.deserialize(disableEntryMap.get(String.valueOf(index)), dynamicObjectType);
        return (DynamicObject) cacheObject[0];
    }

    private static void unchecked(Set<TreeNode> checkedNode, String nodeId,
                                  IFormView view, String fieldNumber, int targetIndex) {
        // 将条目数据缓存
        cacheDisableEntry(view, fieldNumber, targetIndex);
        // Caches the row under the given key, deletes it from the grid and drops the node from the
        // checked set.
        view.getModel().deleteEntryRow("treeentryentity", targetIndex);

        // 取消勾选
        checkedNode.removeIf(e -> Objects.nonNull(e) && e.getId().equals(nodeId));
    }

    private static DynamicObject getEntryFromCache(IFormView view, String fieldNumber) {
        // Reads the "disableEntry" map and rebuilds the row stored under the given key with the
        // grid's row type.
        String jsonStr = view.getPageCache().get("disableEntry");
        Map<String, String> disableEntryMap;
        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity")
                .getDynamicObjectType();
        // Deserializing with the grid's own row type yields an object that can be passed to
        // createNewEntryRow for this entry.
        Object[] cacheObject = DynamicObjectSerializeUtil.deserialize(disableEntryMap.get(fieldNumber), dynamicObjectType);
        return (DynamicObject) cacheObject[0];
    }

    /**
     * 缓存即将被删除的条目(保存后应清除这些数据)
     *
     * @param index 被删除值的索引
     */
    private static void cacheDisableEntry(IFormView view, int index, int targetIndex) {
        // The row type of "treeentryentity" is needed to serialize the row so it can later be
        // deserialized with the same type.
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity")
                .getDynamicObjectType();
        // The row snapshot is taken at targetIndex, so the caller must call this before deleting
        // that row.
        DynamicObject dynamicObject = view.getModel().getEntryEntity("treeentryentity").get(targetIndex);
        String jsonStr = view.getPageCache().get("disableEntry");
        Map<Integer, String> disableEntryMap = null;
        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }
        String objectSerialization = DynamicObjectSerializeUtil
                .serialize(new Object[]{dynamicObject}, dynamicObjectType);
        // The Integer key is written as a string key in JSON, which is why the int reader looks up
        // String.valueOf(index).
        disableEntryMap.put(index, objectSerialization);
        view.getPageCache()
                .put("disableEntry", SerializationUtils.toJsonString(disableEntryMap));
    }

    /**
     * 缓存即将被删除的条目(保存后应清除这些数据)
     *
     * @param targetIndex 被删除值的索引
     */
    public static void cacheDisableEntry(IFormView view, String fieldNumber, int targetIndex) {
        // Public counterpart of the int version, keyed by field number or node id;
        // deleteParentNode also uses it with row ids and "0".
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity")
                .getDynamicObjectType();
        DynamicObject dynamicObject = view.getModel().getEntryEntity("treeentryentity")
                .get(targetIndex);
        String jsonStr = view.getPageCache().get("disableEntry");
        Map<String, String> disableEntryMap;
        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }
        String objectSerialization = DynamicObjectSerializeUtil
                .serialize(new Object[]{dynamicObject}, dynamicObjectType);
        // Caching again under the same key replaces the earlier snapshot.
        disableEntryMap.put(fieldNumber, objectSerialization);
        view.getPageCache()
                .put("disableEntry", SerializationUtils.toJsonString(disableEntryMap));
    }

    /**
     * 把当前行数据更新到父页面中
     *
     * @param fieldNumber 字段标识
     * @param propertyName 要修改的属性
     */
    public static void updateParentEntry(IFormView view, String entityNumber,
                                         String fieldNumber, String propertyName, Object newValue) {
        // Unlike the row-based overload, only the first parent row with the same entity and field
        // number is updated, and the search stops there.
        IFormView parentView = view.getParentView();
        IDataModel parentDataModel = parentView.getModel();
        DynamicObjectCollection collection = parentDataModel.getEntryEntity("tpltreeentryentity");
        for (DynamicObject dynamicObject : collection) {
            boolean isEntityId = entityNumber.equals(dynamicObject.getString("childentity"));
            // Rows of other entities are skipped before the field number is compared.
            if (!isEntityId) {
                continue;
            }
            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
            if (isFieldNumber) {
                // The change is made inside beginInit and endInit, so the parent model fires no
                // change events for it.
                parentDataModel.beginInit();
                dynamicObject.set(propertyName, newValue);
                parentDataModel.endInit();
                break;
            }
        }
        // Refreshes the parent grid and sends its client actions with this child's response.
        parentView.updateView("tpltreeentryentity");
        view.sendFormAction(parentView);
    }

    /**
     * 改变单据体字段是否可编辑
     * @param formView  表单
     */
    public static void refreshChildEntryFieldDisplay(IFormView formView) {
        String tmpltype = (String) formView.getParentView().getModel().getValue("tmpltype");
        // Unlike refreshTabPage, the match here is case-sensitive, so only "IMPT" counts as an
        // import template.
        boolean isImport = "IMPT".equals(tmpltype);
        EntryGrid entryGrid = formView.getControl("treeentryentity");
        IDataModel model = formView.getModel();
        DynamicObjectCollection dynColl = formView.getModel().getEntryEntity("treeentryentity");
        // An empty grid has no first row to take the entity number from, so the method stops.
        if(CollectionUtils.isEmpty(dynColl)){
            return;
        }
        int index = 0;
        // The entity number comes from the first row; the import format config is loaded once for
        // it.
        String entityNumber = (String) formView.getModel().getEntryRowEntity("treeentryentity", 0).get("childentity");
        AbstractGrid grid = formView.getControl("treeentryentity");
        // Styles build up across rows and the whole list is set again each time, so every
        // custom-field row seen so far keeps its colour.
        List<CellStyle> csList = new ArrayList<CellStyle>();
        Map<String, Map<String, Object>> importF7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil.getImportF7BdFormatConfig(entityNumber);
        for (DynamicObject dy : dynColl) {
            String fieldName = dy.getString("fieldname");
            String imptAttr = dy.getString("imptattr");
            String isSheet = dy.getString("issheet");
            boolean isCusField = dy.getBoolean("iscusfield");
            boolean isfield = dy.getBoolean("isfield");
            // Attribute and sheet columns are locked first; changeImportBtn then unlocks them
            // again for imported rows whose config allows it.
            formView.setEnable(false, index, "imptattr", "exptattr","issheet","sheetbdfieldnames");
            boolean isimport = dy.getBoolean("isimport");
            changeImportBtn(formView, isimport, index, tmpltype, imptAttr, isSheet);
            // Rows that are neither fields nor custom fields are group rows: their texts are
            // locked and their move, new and delete operations hidden.
            if(!isfield && !isCusField) {
                formView.setEnable(false, index, "entitydescription", "displayname", "fieldimportdesc", "imptattr", "exptattr");
                entryGrid.hideOperateItems("operationcolumnap", index, Lists.newArrayList("moveentryup", "moveentrydown", "new", "delete"));
            }
            // Export templates hide the "new" operation on every row.
            if(!isImport) {
                entryGrid.hideOperateItems("operationcolumnap", index, Lists.newArrayList("new"));
            }
            String fieldNumber = dy.getString("fieldnumber");
            // Custom fields get their entity name cell coloured green and keep their display name
            // and attribute columns locked.
            if (isCusField) {
                formView.setEnable(false, index, "displayname","issheet", "sheetbdfieldnames","imptattr", "exptattr");
                CellStyle cs = new CellStyle();
                cs.setForeColor("#1BA854");
                cs.setFieldKey("tplentityname");
                cs.setRow(index);
                csList.add(cs);
                grid.setCellStyle(csList);
            } else {
                // For other rows, display name and import description follow the isfield flag.
                formView.setEnable(isfield, index, "displayname", "fieldimportdesc");
            }
            // Field number and name are editable only on custom-field rows.
            formView.setEnable(isCusField, index, "fieldnumber", "fieldname");
            setParentEntryInput(formView, dynColl, dy);
            // The counter keeps the row index used by setEnable and the cell styles, because the
            // for-each loop has none.
            index++;
        }
    }

    private static DynamicObject setParentEntryInput(IFormView view, DynamicObjectCollection collection, DynamicObject dynamicObject) {
        Iterator<DynamicObject> iterator = collection.iterator();
        int index = 0;
        DynamicObject targetObj = null;
        int targetIndex = 0;
        // Finds the parent row whose id equals this row's pid; when several match, the last one is
        // used.
        Long pId = dynamicObject.getLong("pid");
        while (iterator.hasNext()) {
            DynamicObject dyn = iterator.next();
            long id = dyn.getLong("id");
            if (pId == id) {
                targetObj = dyn;
                targetIndex = index;
            }
            index++;
        }
        //判断父节点是否需要点亮
        boolean isMustInput = dynamicObject.getBoolean("ismustinput");
        // A row that is not must-input clears its parent's must-input flag, so a parent with
        // children true and false ends up false once the false child is processed.
        if (!isMustInput && targetObj != null) {
            targetObj.set("ismustinput", false);
            view.updateView("ismustinput", targetIndex);
        }
        return null;
    }

    public static List<Map<String, Object>> getCustomTplAttData(IFormView formView){
        // Returns the attachment data held by the "attpanelapcustomtpl" panel of the given view.
        AttachmentPanel att = formView.getControl("attpanelapcustomtpl");
        return att.getAttachmentData();
    }


    public static String getDisplayName(String entityNumber,String prop) {
        // Looks the property up among all fields of the entity's metadata and returns "" when the
        // entity has no such field.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        IDataEntityProperty dataEntityProperty = allFields.get(prop);
        if(Objects.nonNull(dataEntityProperty)){
            return dataEntityProperty.getDisplayName().toString();
        }
        return "";
    }

    public static String getDisplayName(String rightProp) {
        String mainEntityNumber = "";
        String propName = "";
        String baseData = "";
        String subData = "";
        // The path is split on dots: "e.f" is field f of entity e, "e.b.f" is field f reached
        // through b, and "e.b.s.f" adds the sub-reference s; a single segment gives "".
        String[] split = rightProp.split("\\.");
        if (split.length == 1) {
            mainEntityNumber = rightProp;
            return "";
        } else if (split.length == 2) {
            mainEntityNumber = split[0];
            propName = split[1];
        } else if (split.length == 3) {
            mainEntityNumber = split[0];
            baseData = split[1];
            propName = split[2];
        } else if (split.length == 4) {
            mainEntityNumber = split[0];
            baseData = split[1];
            subData = split[2];
            propName = split[3];
        }
        // The "billhead" pseudo-field has no display name and yields "".
        if("billhead".equals(propName)){
            return "";
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
        DataEntityPropertyCollection mainEntityProperties = mainEntityType.getProperties();
        String displayName = null;
        // 计算 根-基-子 形式的属性
        if (StringUtils.isNotBlank(subData)) {
            // Four segments: walks b's and then s's reference properties and joins three localized
            // names, so "e.b.s.f" becomes "B.S.F"; each name falls back to the property name when
            // its display name is null.
            DataEntityPropertyCollection baseProperties = ((BasedataProp)mainEntityProperties.get(baseData)).getComplexType().getProperties();
            BasedataProp subEntityProperty = (BasedataProp) baseProperties.get(subData);
            // 子实体 编码  先不要 没用上
            subEntityProperty.getBaseEntityId();
            DataEntityPropertyCollection properties = subEntityProperty.getComplexType().getProperties();
            propName = ((properties.get(propName)).getDisplayName() == null ? (properties.get(propName)).getName() : (properties.get(propName)).getDisplayName().getLocaleValue());
            baseData=  (mainEntityProperties.get(baseData)).getDisplayName() == null ?  (mainEntityProperties.get(baseData)).getName() :  (mainEntityProperties.get(baseData)).getDisplayName().getLocaleValue();
            subData=  (baseProperties.get(subData)).getDisplayName() == null ?  (baseProperties.get(subData)).getName() :  (baseProperties.get(subData)).getDisplayName().getLocaleValue();
            displayName = baseData+"."+subData + "." + propName;
        }  else if (StringUtils.isNotBlank(baseData)) {//双
            IDataEntityProperty dataEntityProperty = mainEntityProperties.get(baseData);
            // With three segments a reference b gives "B.F" from b's own properties, while an
            // entry b is resolved through getAllFields, which also holds fields nested in entries,
            // and gives only "F".
            if (dataEntityProperty instanceof BasedataProp) {
                DataEntityPropertyCollection baseProperties = ((BasedataProp)mainEntityProperties.get(baseData)).getComplexType().getProperties();
                propName = ((baseProperties.get(propName)).getDisplayName() == null ? (baseProperties.get(propName)).getName() : (baseProperties.get(propName)).getDisplayName().getLocaleValue());
                baseData=  (mainEntityProperties.get(baseData)).getDisplayName() == null ?  (mainEntityProperties.get(baseData)).getName() :  (mainEntityProperties.get(baseData)).getDisplayName().getLocaleValue();
                displayName = baseData+"."+propName;
            } else if (dataEntityProperty instanceof EntryProp) {
                Map<String, IDataEntityProperty> allFields =  mainEntityType.getAllFields();
                 propName =(allFields.get(propName)).getDisplayName() == null ? (allFields.get(propName)).getName() : (allFields.get(propName)).getDisplayName().getLocaleValue();
                 displayName = propName;
            }

        } else {
            // Two segments read the field straight from the entity's top-level properties.
            propName = ((mainEntityProperties.get(propName))).getDisplayName() == null ? (mainEntityProperties.get(propName)).getName() : (mainEntityProperties.get(propName)).getDisplayName().getLocaleValue();
            displayName = propName;
        }
        return displayName;
    }

    public static String getFieldNumber(String prop) {
        String mainEntityNumber = "";
        String propName = "";
        String baseData = "";
        String subData = "";
        // Uses the same dotted path format as getDisplayName.
        String[] split = prop.split("\\.");
        if (split.length == 1) {
            mainEntityNumber = prop;
            return "";
        } else if (split.length == 2) {
            mainEntityNumber = split[0];
            propName = split[1];
        } else if (split.length == 3) {
            mainEntityNumber = split[0];
            baseData = split[1];
            propName = split[2];
        } else if (split.length == 4) {
            mainEntityNumber = split[0];
            baseData = split[1];
            subData = split[2];
            propName = split[3];
        }
        if("billhead".equals(propName)){
            return "";
        }

        // Returns the last segment, so "e.b.f" gives "f"; one segment, more than four segments or
        // "billhead" give "".
        return propName;
    }

    public static void refreshTree(IFormView parentView,String mainEntityNumber, String mustInputField, String cancelUniqueVal) {
        // The tab key here is the main entity number; without a cached child page id nothing is
        // refreshed.
        CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(parentView, mainEntityNumber);
        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView view = parentView.getView(customTabPageId.getTabPageId());
            // Both lists are split on bare commas, so a trailing comma adds no empty token.
            List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
            List<String> uncheckFields = Arrays.stream(cancelUniqueVal.split(",")).collect(Collectors.toList());

            TreeView treeView = view.getControl("treeviewap");
            // The tree's root node is kept as JSON in the child's page cache; without it there is
            // nothing to check.
            String rootNodeStr = view.getPageCache().get("rootNode");
            if (StringUtils.isBlank(rootNodeStr)) {
                return;
            }
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
            // 取消勾选节点集合
            Set<TreeNode> unCheckedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
            List<TreeNode> children = rootNode.getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                // EntityTreeServiceHelper fills the two sets with the nodes below the root that
                // match the two field lists.
                EntityTreeServiceHelper.checkNodes(children, checkFields, checkedTreeNode);
            }
            if (!CollectionUtils.isEmpty(children)) {
                EntityTreeServiceHelper.checkNodes(children, uncheckFields, unCheckedTreeNode);
            }
            // 勾选并禁用指定节点
            for (TreeNode treeNode : checkedTreeNode) {
                treeView.checkNode(treeNode);
                treeView.treeNodeCheck(treeNode.getParentid(), treeNode.getId(), true);
                treeNode.setDisabled(true);
                treeView.updateNode(treeNode);
            }
            for (TreeNode treeNode : unCheckedTreeNode) {
                treeView.uncheckNode(treeNode.getId());
                treeNode.setDisabled(false);
                treeView.treeNodeCheck(treeNode.getParentid(), treeNode.getId(), false);
                treeView.updateNode(treeNode);
            }
            view.updateView("treeviewap");
            // The child tree was changed during the parent's request, so its client actions go out
            // with the parent's response.
            parentView.sendFormAction(view);

        }
    }

    public static void deleteParentNode(IFormView view) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        // The root is the first row whose pid is null or 0.
        Long rootId = null;
        for (DynamicObject dynamicObject : entryEntity) {
            Long pid = dynamicObject.getLong("pid");
            if (kd.bos.dataentity.utils.ObjectUtils.isEmpty(pid) || pid == 0L) {
                rootId = dynamicObject.getLong("id");
                break;
            }
        }
        // Collects the first-level rows directly under the root.
        List<DynamicObject> entryNodeList = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject dynamicObject : entryEntity) {
            Long pid = dynamicObject.getLong("pid");
            if(pid.equals(rootId)){
                entryNodeList.add(dynamicObject);
            }
        }
        // Each first-level row with no child row is cached under its id and then deleted, the same
        // key createParentNode later restores it from by pid.
        for (DynamicObject dynamicObject : entryNodeList) {
            Long id = dynamicObject.getLong("id");
            List<DynamicObject> children = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject dy : entryEntity) {
                Long pid = dy.getLong("pid");
                if(pid.equals(id)){
                    children.add(dynamicObject);
                }
            }
            if (CollectionUtils.isEmpty(children)) {
                // The grid is searched again for the row's current index, as earlier deletions
                // shift the rows below them.
                int targetIndex = 0, i = 0;
                DynamicObjectCollection collection = view.getModel().getEntryEntity("treeentryentity");
                Iterator<DynamicObject> iterator = collection.iterator();
                while (iterator.hasNext()) {
                    boolean isId = id.equals(iterator.next().getLong("id"));
                    if (isId) {
                        targetIndex = i;
                        break;
                    }
                    i++;
                }
                TemplateFormCommonUtil.cacheDisableEntry(view, String.valueOf(id), targetIndex);
                view.getModel().deleteEntryRow("treeentryentity", targetIndex);
            }
        }
        DynamicObjectCollection collection = view.getModel().getEntryEntity("treeentryentity");
        // When only one row, the root, remains, it is cached under its own id and under "0" before
        // deletion, so createParentNode can rebuild an empty tree from "0".
        if (collection.size() == 1) {
            DynamicObject dynamicObject = collection.get(0);
            TemplateFormCommonUtil.cacheDisableEntry(view, String.valueOf(dynamicObject.getLong("id")), 0);
            TemplateFormCommonUtil.cacheDisableEntry(view, "0", 0);
            view.getModel().deleteEntryRow("treeentryentity", 0);
        }
    }


    public static String getEntryEntityKey(IFormView view) {
        // Read from the custom parameter that showFormInContainer sets on the child form.
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        String entryEntityKey = (String) customParams.get("entryEntityKey");

        // Without the parameter the view's own "entrytype" field is tried; a failure while reading
        // it is swallowed, and a null result becomes "".
        if (StringUtils.isBlank(entryEntityKey)) {
            try {
               entryEntityKey = (String) view.getModel().getValue("entrytype");
            } catch (Exception ex ) {
                // 取值失败时按空处理
            }
        }
        return entryEntityKey == null ? "" : entryEntityKey;
    }
}
