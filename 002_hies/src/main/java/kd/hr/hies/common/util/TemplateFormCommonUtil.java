/*
 * Manages the tab pages of a template configuration form and keeps each tab's child form in step
 * with the parent form's model. Each tab in the "objtabap" control holds a child form shown in a
 * container. Two JSON maps in the page cache let later calls find that child: "tabPage" maps a tab
 * key to its CustomTabPage, and "tabPageId" maps a tab key to the page id of the child view. The
 * refresh, lock and sync methods look up the child view through these maps, so they do nothing
 * until addTabPage or showFormInContainer has run for that key. Field rows are copied between the
 * child's "treeentryentity" and the parent's "tpltreeentryentity". Other methods build
 * comma-joined field lists from the parent model or read query-entity metadata.
 */
package kd.hr.hies.common.util;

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
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dtx.util.DynamicObjectSerializeUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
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
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.dto.CustomTabPageId;
import kd.hr.hies.common.enu.OprCategory;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class TemplateFormCommonUtil {
    /**
     * Appended to a tab key to form the key and id of the flex panel inside that tab, so tab
     * "entA" gets panel "entApanel".
     */
    private final static String KEY_PANEL_SUFFIX = "panel";

    /**
     * Loads the import prompt through ResManager by resource id in the "hrmp-hies-common" project,
     * passing the Chinese literal as the default text.
     */
    public static String getResIfImportTip(){
        return ResManager.loadKDString("是否引入"  , HiesCommonRes.TemplateFormCommonUtil_0.resId(), "hrmp-hies-common");
    }

    /**
     * Same lookup as getResIfImportTip, with the export prompt's resource id and default text.
     */
    public static String getResIfExportTip(){
        return ResManager.loadKDString("是否引出"  , HiesCommonRes.TemplateFormCommonUtil_1.resId(), "hrmp-hies-common");
    }

    /**
     * Collects the distinct ids held in one column of an entry. A value can be a String, a
     * DynamicObject (its primary key as text) or a Long; the result is a HashSet, so row order is
     * not kept.
     */
    public static Set<String> getAllListIdSet(IDataModel dataModel, String listKey, String idPropertyName){
        Set<String> idSet = new HashSet<>();
        int listRowCount = dataModel.getEntryRowCount(listKey);
        // id is declared outside the loop. A row whose value is null or of another type leaves id
        // unchanged, so the set gets the previous row's id again and keeps one copy. Such rows
        // before the first id leave id null, and the empty check skips them.
        String id = null;
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(listKey);
        // The bound comes from getEntryRowCount, not from the collection's size, so the two are
        // taken to agree.
        for (int index = 0; index < listRowCount; index++) {
            Object value = entryEntity.get(index).get(idPropertyName);
            if (value instanceof String){
                id = (String) value;
            }else if (value instanceof DynamicObject){
                id = ((DynamicObject) value).getPkValue().toString();
            }else if (value instanceof Long){
                id = value.toString();
            }
            if (StringUtils.isEmpty(id)){
                continue;
            }
            idSet.add(id);
        }
        return idSet;
    }

    /**
     * @param dataModel
     * @param listKey   表面名称
     * @param propertyName
     * @return
     */
    public static Map<String, String> getAllListPropSet(IDataModel dataModel, String listKey, String propertyName){
        // The map is insertion-ordered, so keys follow row order. If two rows share a "number",
        // the later row's value replaces the earlier one, and the key keeps its first position.
        LinkedHashMap<String,String> propMap = Maps.newLinkedHashMapWithExpectedSize(16);
        int listRowCount = dataModel.getEntryRowCount(listKey);
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(listKey);
        for (int index = 0; index < listRowCount; index++) {
            String key = (String) entryEntity.get(index).get("number");
            // The cast needs propertyName to be a multilingual property. The whole OrmLocaleValue
            // is serialized to JSON, so every language's text is kept in the map value.
            OrmLocaleValue display = (OrmLocaleValue) entryEntity.get(index).get(propertyName);
            propMap.put(key,SerializationUtils.toJsonString(display));
        }
        return propMap;
    }

    /**
     * Builds a tab page for one entity and loads the "hies_tplfieldconf_new" form into it, with
     * the same steps and parameters as addTabPage. The tab page key becomes the control id, the
     * cache key and the container key for the child form.
     */
    public static void addTabPageNew(IFormView formView, CustomTabPage tabPage,String number,String queryEntityNumber
            ,boolean isImport,boolean isDownloadCond,Boolean isOpen,Boolean isClear,Boolean canEdit
            ,Boolean baseCanEdit,String uniqueval, Map<String, LinkedHashMap<String, Object>> dataMap
            ,OperationStatus operationStatus) {
        // "objtabap" is the tab control that holds one page per entity. The new page's id and key
        // are both the tab page key, which activeTab, deleteControls and the cache lookups use
        // later.
        Container container = formView.getControl("objtabap");
        TabPageAp tabPageAp = new TabPageAp();
        tabPageAp.setId(tabPage.getTabPageKey());
        tabPageAp.setKey(tabPage.getTabPageKey());
        tabPageAp.setName(new LocaleString(tabPage.getTabPageName()));

        // The flex panel gets its key and id from the tab key plus KEY_PANEL_SUFFIX and is added
        // as the page's only item before the page control is created.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(tabPage.getTabPageKey() + KEY_PANEL_SUFFIX);
        flexPanelAp.setId(tabPage.getTabPageKey() + KEY_PANEL_SUFFIX);
        flexPanelAp.createControl();
        tabPageAp.getItems().add(flexPanelAp);
        // The page is added at run time, and updateView pushes the tab control to the client
        // before showFormInContainer targets the page, so the container exists when the form
        // opens.
        container.addControls(Lists.newArrayList(tabPageAp.createControl()));
        formView.updateView("objtabap");
        // The child form reads these custom parameters. dataMap is turned into a JSON string here.
        // The Boolean flags go in as objects, so a null flag stays null for the child.
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(10);
        customParams.put("entityId", number);
        customParams.put("queryentityId", queryEntityNumber);
        customParams.put("isImport", isImport);
        customParams.put("isOpen", isOpen);
        customParams.put("isClear", isClear);
        customParams.put("canEdit", canEdit);
        customParams.put("baseCanEdit", baseCanEdit);
        customParams.put("isDownloadCond", isDownloadCond);
        customParams.put("mainentityuniqueval", uniqueval);
        customParams.put("datamap", JSON.toJSONString(dataMap));
        customParams.put("operationStatus",operationStatus);
        // The tab page is stored in the "tabPage" cache first. showFormInContainer then stores the
        // child's page id under the same key in "tabPageId".
        TemplateFormCommonUtil.putTabPageToCache(formView, tabPage);
        TemplateFormCommonUtil.showFormInContainer(formView,
                "hies_tplfieldconf_new", tabPage.getTabPageKey(), customParams);
    }

    /**
     * Adds one entity tab and opens "hies_tplfieldconf_new" in it, passing the entity numbers,
     * flags, unique values, serialized data map and operation status as custom parameters. It also
     * records the tab in both page-cache maps.
     */
    public static void addTabPage(IFormView formView, CustomTabPage tabPage,String number,String queryEntityNumber
            ,boolean isImport,boolean isDownloadCond,Boolean isOpen,Boolean isClear,Boolean canEdit
            ,Boolean baseCanEdit,String uniqueval, Map<String, LinkedHashMap<String, Object>> dataMap
            ,OperationStatus operationStatus) {
        Container container = formView.getControl("objtabap");
        TabPageAp tabPageAp = new TabPageAp();
        tabPageAp.setId(tabPage.getTabPageKey());
        tabPageAp.setKey(tabPage.getTabPageKey());
        tabPageAp.setName(new LocaleString(tabPage.getTabPageName()));

        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(tabPage.getTabPageKey() + KEY_PANEL_SUFFIX);
        flexPanelAp.setId(tabPage.getTabPageKey() + KEY_PANEL_SUFFIX);
        flexPanelAp.createControl();
        tabPageAp.getItems().add(flexPanelAp);
        container.addControls(Lists.newArrayList(tabPageAp.createControl()));
        formView.updateView("objtabap");
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(10);
        customParams.put("entityId", number);
        customParams.put("queryentityId", queryEntityNumber);
        customParams.put("isImport", isImport);
        customParams.put("isOpen", isOpen);
        customParams.put("isClear", isClear);
        customParams.put("canEdit", canEdit);
        customParams.put("baseCanEdit", baseCanEdit);
        customParams.put("isDownloadCond", isDownloadCond);
        customParams.put("mainentityuniqueval", uniqueval);
        customParams.put("datamap", JSON.toJSONString(dataMap));
        customParams.put("operationStatus",operationStatus);
        // The cache write comes before the form is shown so that the tab is listed in "tabPage"
        // even while its page id is still being recorded.
        TemplateFormCommonUtil.putTabPageToCache(formView, tabPage);
        TemplateFormCommonUtil.showFormInContainer(formView,
                "hies_tplfieldconf_new", tabPage.getTabPageKey(), customParams);
    }

    /**
     * Re-applies the must-input and lock state on the child tree entry of one tab. mustInputField
     * and cancelUnique are comma-separated field numbers. Nothing happens when no child page id is
     * cached for tabPageKey.
     */
    public static void refreshTabPage(IFormView parentView, String tabPageKey,String mustInputField,String cancelUnique,Boolean isEnable) {
        CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(parentView, tabPageKey);
        IDataModel parentModel = parentView.getModel();
        // Only a template type equal to "IMPT", ignoring case, counts as import. Any other value,
        // including null, skips the must-input handling below.
        String value = (String) parentModel.getValue("tmpltype");
        boolean isImport = "IMPT".equalsIgnoreCase(value);
        String importType = (String) parentModel.getValue("importtype");
        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView childView = parentView.getView(customTabPageId.getTabPageId());
            IDataModel childModel = childView.getModel();
            DynamicObjectCollection dynColl = childModel.getEntryEntity("treeentryentity");
            boolean isUpdateType = OprCategory.isUpdate(importType);
            // beginInit and endInit wrap every row edit and the display refresh, and the entry is
            // redrawn once afterwards with updateView.
            childModel.beginInit();
            for (int row = 0; row < dynColl.size(); row++) {
                // 是否必填恢复
                DynamicObject dyn = dynColl.get(row);
                String fieldNumber = (String) dyn.get("fieldnumber");
                String fieldName = dyn.getString("fieldname");
                // A blank field name marks a grouping row. Its description, name,
                // import-description, attribute and sheet cells are disabled.
                if (StringUtils.isBlank(fieldName)) {
                    childView.setEnable(Boolean.FALSE, row, new String[]{"entitydescription","displayname","fieldimportdesc"
                            ,"imptattr","exptattr", "issheet","sheetbdfieldnames"});
                }
                boolean isfield = dyn.getBoolean("isfield");
                if (isfield && isImport) {
                    // A field listed as unique is forced to must-input. On an update-type import
                    // the two check boxes are also locked, so the user cannot clear them.
                    if (isUniqueval(mustInputField, fieldNumber)) {
                        TemplateUtil.setIsMustInputTrue(childModel, row);
                        if(isUpdateType) {
                            childView.setEnable(Boolean.FALSE, row, new String[]{"ismustinput", "isimport"});
                        }
                    }
                    // The cancel list is applied after the unique list. A field in both lists ends
                    // up not must-input, not imported, and with both boxes editable.
                    if (isCancelUnique(cancelUnique, fieldNumber)){
                        TemplateUtil.setIsMustInputFalse(childModel, row);
                        TemplateUtil.setIsImportFalse(childModel, row);
                        childView.setEnable(Boolean.TRUE, row, new String[]{"ismustinput", "isimport"});
                    }
                }
            }
            // The false flag skips per-row updateView calls inside the refresh, because the single
            // updateView after endInit redraws the whole entry.
            refreshChildEntryFieldDisplay(childView, false);
            childModel.endInit();
            childView.updateView("treeentryentity");
            // The change comes from the parent, so sendFormAction forwards the child view's queued
            // client actions with the parent's response.
            parentView.sendFormAction(childView);
        }
    }

    private static boolean isParentNode(String fieldName) {
        return StringUtils.isBlank(fieldName);
    }

    /**
     * Blanks the entity description and display name in every row of the tab's child entry inside
     * one init bracket, then redraws it. Nothing happens when no page id is cached for the key.
     */
    public static void clearDisplayName(IFormView parentView, String tabPageKey) {
        CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(parentView, tabPageKey);
        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView childView = parentView.getView(customTabPageId.getTabPageId());
            IDataModel model = childView.getModel();
            DynamicObjectCollection dynColl = model.getEntryEntity("treeentryentity");
            model.beginInit();
            for (int i = 0; i < dynColl.size(); i++) {
                model.setValue("entitydescription", "", i);
                model.setValue("displayname", "", i);
            }
            model.endInit();
            childView.updateView("treeentryentity");
            parentView.sendFormAction(childView);
        }
    }

    /**
     * Splits the comma list without trimming and needs an exact token match. "a,b" matches "b",
     * but "a, b" gives the token " b", which does not. A blank list always gives false.
     */
    private static boolean isUniqueval(String mainentityuniqueval, String fieldNumber){
        boolean isUniqueval = false;
        if (StringUtils.isNotBlank(mainentityuniqueval)) {
            String[] split = mainentityuniqueval.split(",");
            List<String> uniquevalList = Arrays.asList(split);
            if (uniquevalList.contains(fieldNumber)){
                isUniqueval = true;
            }
        }
        return isUniqueval;
    }

    /**
     * Uses the same exact-token rule as isUniqueval, applied to the list of fields whose unique
     * setting was cancelled.
     */
    private static boolean isCancelUnique(String cancelUnique, String fieldNumber){
        boolean isCancelUnique = false;
        if (StringUtils.isNotBlank(cancelUnique)) {
            String[] split = cancelUnique.split(",");
            List<String> uniquevalList = Arrays.asList(split);
            if (uniquevalList.contains(fieldNumber)){
                isCancelUnique = true;
            }
        }
        return isCancelUnique;
    }

    /**
     * 将表单显示在容器中
     *
     * @param formView
     * @param formId
     * @param containerKey
     */
    public static void showFormInContainer(IFormView formView, String formId, String containerKey, Map<String, Object> customParams) {
        // Only formId goes into the initial parameter map. customParams are attached only when
        // they are not empty, so an empty map passes no custom parameters.
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
        param.put("formId", formId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        if (!CollectionUtils.isEmpty(customParams)) {
            showParameter.setCustomParams(customParams);
        }
        // The form opens inside the control named by containerKey. For tab pages that key is the
        // tab page key, so the child renders inside the new page.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(containerKey);
        // The page id read from showParameter is cached with containerKey. Later calls pass it to
        // getView to reach this child form.
        formView.showForm(showParameter);
        // 保存关系到缓存中
        TemplateFormCommonUtil.putTabPageIdToCache(formView, new CustomTabPageId(containerKey, showParameter.getPageId()));
    }

    /**
     * Deletes the tab control, drops its entry from the "tabPage" cache, then switches to the main
     * entity's tab. Only the "tabPage" map is rewritten here; the "tabPageId" map keeps its entry.
     */
    public static void removeTabPage(IFormView view, String tabPageKey) {
        Tab tab = view.getControl("objtabap");
        tab.deleteControls(new String[]{tabPageKey});
        // 删除tabpage 缓存
        TemplateFormCommonUtil.removeTabPageCache(view, tabPageKey);
        // 选编到主实体
        TemplateFormCommonUtil.activeMainEntityTabPage(view);
    }

    /**
     * Removes the tab as removeTabPage does, then deletes every parent tree-entry row whose
     * childentity equals the tab key.
     */
    public static void removeTabPageAndEntry(IFormView view, String tabPageKey) {
        Tab tab = view.getControl("objtabap");
        tab.deleteControls(new String[]{tabPageKey});
        // 删除tabpage 缓存
        TemplateFormCommonUtil.removeTabPageCache(view, tabPageKey);
        // 选编到主实体
        TemplateFormCommonUtil.activeMainEntityTabPage(view);
        IDataModel model = view.getModel();
        int rows = model.getEntryRowCount("tpltreeentryentity");
        // Rows are walked from last to first, so deleting a row does not shift the index of any
        // row not yet visited.
        for (int i = rows - 1; i >= 0; i--) {
            String id = model.getValue("childentity", i).toString();
            if (id.equals(tabPageKey)) {
                model.deleteEntryRow("tpltreeentryentity",i);
            }
        }
    }

    /**
     * Removes every cached tab, then clears the parent's tree entry and entity relation entry. The
     * loop runs over a map deserialized once, so removeTabPage rewriting the cache does not change
     * the map being iterated.
     */
    public static void removeAllTabPage(IFormView formView) {
        IDataModel model = formView.getModel();
        LinkedHashMap<String, CustomTabPage> tabPageCache
                = TemplateFormCommonUtil.getTabPageCache(formView);
        for (Map.Entry<String, CustomTabPage> customTabPageEntry :
                tabPageCache.entrySet()) {
            String key = customTabPageEntry.getKey();
            TemplateFormCommonUtil.removeTabPage(formView, key);
        }
        // Both entries are cleared inside one init bracket, and only the relation entry is redrawn
        // before endInit.
        model.beginInit();
        model.deleteEntryData("tpltreeentryentity");
        model.deleteEntryData("entityrelation");
        formView.updateView("entityrelation");
        model.endInit();
    }

    /**
     * Removes every tab listed in the "tabPage" cache and leaves the parent's entries as they are.
     */
    public static void removeAllTabPageExEntity(IFormView formView) {
        LinkedHashMap<String, CustomTabPage> tabPageCache
                = TemplateFormCommonUtil.getTabPageCache(formView);
        for (Map.Entry<String, CustomTabPage> customTabPageEntry :
                tabPageCache.entrySet()) {
            String key = customTabPageEntry.getKey();
            TemplateFormCommonUtil.removeTabPage(formView, key);
        }
    }

    /**
     * Does the same as removeAllTabPageExEntity: each cached tab is removed in turn, and the main
     * entity's tab is activated after each removal.
     */
    public static void removeTabPage(IFormView formView) {
        LinkedHashMap<String, CustomTabPage> tabPageCache
                = TemplateFormCommonUtil.getTabPageCache(formView);
        for (Map.Entry<String, CustomTabPage> customTabPageEntry :
                tabPageCache.entrySet()) {
            String key = customTabPageEntry.getKey();
            TemplateFormCommonUtil.removeTabPage(formView, key);
        }
    }

    /**
     * Maps "id:number" of the main entity and of each related entity to its display name, with the
     * main entity first. Rows with no related entity are skipped. A repeated key replaces the
     * earlier name in place.
     */
    public static LinkedHashMap<String, String> getAllEntity(IFormView formView) {
        LinkedHashMap<String, String> objectMap = new LinkedHashMap<>(16);
        DynamicObject mainDyObj = (DynamicObject) formView.getModel().getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            String entityNumber = mainDyObj.getString("number");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            // 若实体为查询实体, 则取其主实体
            if (mainType instanceof QueryEntityType) {
                MainEntityType mainEntityType = ((QueryEntityType) mainType).getMainEntityType();
                String mainEntityNum = mainEntityType.getName();
                String mainEntityName = mainEntityType.getDisplayName().getLocaleValue();
                objectMap.put(mainEntityNum + ":" + mainEntityNum, mainEntityName);
            } else {
                objectMap.put(mainDyObj.getString("id") + ":" + mainDyObj.getString("number"), mainDyObj.getString("name"));
            }
        }
        DynamicObjectCollection subEntityCollection = formView.getModel().getEntryEntity("entityrelation");
        if (subEntityCollection.size() > 0) {
            subEntityCollection.stream()
                    .filter(entityDynamicObject ->
                            Objects.nonNull(entityDynamicObject.get("rentity")))
                    .forEach(entityDynamicObject -> {
                objectMap.put(((DynamicObject) entityDynamicObject.get("rentity"))
                                        .getString("id") + ":" + ((DynamicObject) entityDynamicObject.get("rentity"))
                                        .getString("number"),
                                ((DynamicObject) entityDynamicObject.get("rentity")).getString("name"));
            });
        }
        return objectMap;
    }

    /**
     * Reads, changes and writes back the "tabPage" JSON map. A new key is appended. An existing
     * key is replaced in its original position, because LinkedHashMap keeps insertion order on
     * re-put.
     */
    public static void putTabPageToCache(IFormView formView, CustomTabPage tabPage) {
        String cacheTabPage = formView.getPageCache()
                .get("tabPage");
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
     * Reads, changes and writes back the "tabPageId" map in the same way, keyed by tab page key,
     * with the child form's page id as the value.
     */
    public static void putTabPageIdToCache(IFormView formView, CustomTabPageId tabPageId) {
        String cacheTabPage = formView.getPageCache()
                .get("tabPageId");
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
     * Each call deserializes a new map from the cache, so changes to the returned map are not
     * saved unless putTabPageToCache or removeTabPageCache writes them back.
     */
    public static LinkedHashMap<String, CustomTabPage> getTabPageCache(IFormView formView) {
        String cacheTabPage = formView.getPageCache()
                .get("tabPage");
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
     * Returns a new copy of the whole tab-key to page-id map, or an empty map when nothing is
     * cached yet.
     */
    public static LinkedHashMap<String, CustomTabPageId> getTabPageIdCache(IFormView formView) {
        String cacheTabPage = formView.getPageCache()
                .get("tabPageId");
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
     * Returns the cached page id for one tab key, or null when the key is absent or the cache is
     * empty. Callers check the result with isNotEmpty before using it.
     */
    public static CustomTabPageId getTabPageIdCache(IFormView formView,
                                                    String tabPageIdKey) {
        String cacheTabPage = formView.getPageCache()
                .get("tabPageId");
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
     * Drops one tab from the "tabPage" map and writes the map back. When nothing was cached, an
     * empty map is written.
     */
    public static void removeTabPageCache(IFormView formView, String tabPageKey) {
        String cacheTabPage = formView.getPageCache()
                .get("tabPage");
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

    public static void activeTabPage(IFormView formView, String tabPageKey) {
        Tab tab = formView.getControl("objtabap");
        tab.activeTab(tabPageKey);
    }

    /**
     * Activates the tab whose key is the selected main entity's primary key as text. Nothing
     * happens when no entity is selected.
     */
    public static void activeMainEntityTabPage(IFormView formView) {
        Tab tab = formView.getControl("objtabap");
        IDataModel model = formView.getModel();
        DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            tab.activeTab(mainDyObj.getPkValue().toString());
        }
    }

    /**
     * Joins one entity's unique-field list and its relation-field list with a comma. A missing
     * part becomes "". For example, uniqueVal "a,b" and relation ",c," give "a,b,,c,". The result
     * feeds the comma-token checks in refreshTabPage and lockMustInputField.
     */
    public static String getEntityMustInputField(IDataModel model,String entityNumber){
        Map<String, Map<String,Object>> uniqueMap = getAllEntityUnique(model);
        //mainentityuniqueval
        Map<String, Object> uniqueDataMap = uniqueMap.get(entityNumber);
        String uniqueVal =  ObjectUtils.isEmpty(uniqueDataMap) ? "" : (String) uniqueDataMap.get("uniqueVal");
        Map<String, Map<String,Object>> relationFieldMap = getAllEntityRelationField(model);
        Map<String,Object> relationFieldDataMap = relationFieldMap.get(entityNumber);
        String relationField =  ObjectUtils.isEmpty(relationFieldDataMap) ? "" : (String) relationFieldDataMap.get("uniqueVal");
        return uniqueVal+ ","+relationField;
    }

    /**
     * Prefixes every entity's unique list, and then every relation list, with a comma. Unique
     * values "a" and "b" plus relation ",c," give ",a,b,,c,". Empty tokens that appear can never
     * equal a field number with text.
     */
    public static String getAllEntityMustInputField(IDataModel model){
        StringBuilder sb = new StringBuilder();
        Map<String, Map<String,Object>> uniqueMap = getAllEntityUnique(model);
        for (Map.Entry<String, Map<String, Object>> entry : uniqueMap.entrySet()) {
            Map<String, Object> uniqueDataMap = entry.getValue();
            String uniqueVal =  ObjectUtils.isEmpty(uniqueDataMap) ? "" : (String) uniqueDataMap.get("uniqueVal");
            sb.append(",").append(uniqueVal);
        }
        Map<String, Map<String,Object>> relationFieldMap = getAllEntityRelationField(model);
        for (Map.Entry<String, Map<String, Object>> entry : relationFieldMap.entrySet()) {
            Map<String, Object> relationFieldDataMap = entry.getValue();
            String relationField =  ObjectUtils.isEmpty(relationFieldDataMap) ? "" : (String) relationFieldDataMap.get("uniqueVal");
            sb.append(",").append(relationField);
        }
        return sb.toString();
    }

    /**
     * Picks the rows of the parent entry that belong to entityNumber and whose field name contains
     * "*". It returns their numbers, each followed by a comma. A row numbered "name" with name
     * "*Name" adds "name,", so the result ends with a comma.
     */
    public static String getEntityMetaMustInputField(IDataModel model,String entityNumber){
        // 获取实体中字段名称带*的必录字段
        DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dyn : dynColl) {
            String fieldNumber = (String) dyn.get("fieldnumber");
            String fieldName = dyn.getString("fieldname");
            String childEntityNumber = (String) dyn.get("childentity");
            if (HRStringUtils.equals(childEntityNumber,entityNumber)){
                // 是否必录
                boolean isMustInput = StringUtils.isNotBlank(fieldNumber) && StringUtils.isNotBlank(fieldName) && fieldName.contains("*");
                if (isMustInput){
                    sb.append(fieldNumber).append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Maps an entity number to a two-key map. "uniqueVal" holds that entity's comma list of unique
     * fields, and "cancelUnique" starts as a new empty list. The main entity comes first and reads
     * the header field mainentityuniqueval. Related entities read their row's entityuniqueval.
     */
    public static Map<String, Map<String,Object>> getAllEntityUnique(IDataModel model) {
        Map<String, Map<String,Object>> uniqueMap = new LinkedHashMap<>(16);
        DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            String entityNumber = mainDyObj.getString("number");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            // 若实体为查询实体, 则取其主实体
            if (mainType instanceof QueryEntityType) {
                MainEntityType mainEntityType = ((QueryEntityType) mainType).getMainEntityType();
                String mainEntityNum = mainEntityType.getName();
                Map<String, Object> data = new HashMap<>(2);//mainentityuniqueval
                String value = (String) model.getValue("mainentityuniqueval");
                data.put("uniqueVal", value);
                data.put("cancelUnique", new ArrayList<>());
                uniqueMap.put(mainEntityNum, data);

            } else {
                Map<String, Object> data = new HashMap<>(2);
                String value = (String) model.getValue("mainentityuniqueval");
                data.put("uniqueVal", value);
                data.put("cancelUnique", new ArrayList<>());
                uniqueMap.put(entityNumber, data);

            }
        }
        DynamicObjectCollection subEntityCollection = model.getEntryEntity("entityrelation");
        if (subEntityCollection.size() > 0) {
            // Rows without a related entity are skipped. A related entity with the same number as
            // an earlier key replaces that entry's data.
            subEntityCollection.stream()
                    .filter(entityDynamicObject ->
                            Objects.nonNull(entityDynamicObject.get("rentity")))
                    .forEach(entityDynamicObject -> {
                        String entityNumber = ((DynamicObject) entityDynamicObject.get("rentity"))
                                .getString("number");
                        String uniqueVal = entityDynamicObject.getString("entityuniqueval");
                        Map<String, Object> data = new HashMap<>(2);
                        data.put("uniqueVal", uniqueVal);
                        data.put("cancelUnique", new ArrayList<>());
                        uniqueMap.put(entityNumber, data);
            });
        }
        return uniqueMap;
    }

    /**
     * Builds per-entity relation fields in the same "uniqueVal"/"cancelUnique" shape as
     * getAllEntityUnique. The main entity gets the right-hand property of every relation. Each
     * related entity gets its own left-hand property wrapped in commas.
     */
    public static Map<String, Map<String,Object>> getAllEntityRelationField(IDataModel model) {
        Map<String, Map<String,Object>> relationFieldMap = new LinkedHashMap<>(16);
        DynamicObjectCollection subEntityCollection = model.getEntryEntity("entityrelation");
        DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            String mainEntityNumber = mainDyObj.getString("number");
           // The main entity entry is added only when relation rows exist. Its list joins each
           // non-blank right property, each followed by a comma, so two relations give "x,y,".
           if (subEntityCollection.size() > 0) {
               StringBuilder sb = new StringBuilder();
               subEntityCollection.stream()
                       .filter(entityDynamicObject ->
                               Objects.nonNull(entityDynamicObject.get("rentity")))
                       .forEach(entityDynamicObject -> {
                           String rightPropVal = entityDynamicObject.getString("relationrightprop");
                           if (StringUtils.isNotBlank(rightPropVal)) {
                               // Dot-separated paths keep one segment. "entA.fieldB" (two parts)
                               // gives "fieldB", and "entA.partB.fieldC" (three parts) gives
                               // "partB". Any other length gives "", which still adds a lone
                               // comma.
                               String[] split = rightPropVal.split("\\.");
                               String propVal = "";
                               if (split.length == 3) {
                                   propVal = split[1];
                               } else if (split.length == 2) {
                                   propVal = split[split.length - 1];
                               }
                               sb.append(propVal).append(",");
                           }
                       });
               Map<String, Object> data = new HashMap<>(2);
               data.put("uniqueVal", sb.toString());
               data.put("cancelUnique", new ArrayList<>());
               relationFieldMap.put(mainEntityNumber, data);
           }
        }
        if (subEntityCollection.size() > 0) {
            subEntityCollection.stream()
                    .filter(entityDynamicObject ->
                            Objects.nonNull(entityDynamicObject.get("rentity")))
                    .forEach(entityDynamicObject -> {
                        String entityNumber = ((DynamicObject) entityDynamicObject.get("rentity"))
                                .getString("number");
                        String leftPropVal = entityDynamicObject.getString("relationleftprop");
                        Map<String, Object> data = new HashMap<>(2);
                       String propVal = "";
                        if (StringUtils.isNotBlank(leftPropVal)) {
                            String[] split = leftPropVal.split("\\.");
                            if (split.length == 3) {
                                propVal = split[1];
                            } else if (split.length == 2) {
                                propVal = split[split.length - 1];
                            }
                        }
                        // The value is wrapped in commas even when empty, so "entB.fieldX" gives
                        // ",fieldX," and a blank left property gives ",,". A related entity whose
                        // number equals the main entity's replaces the main entry built above.
                        data.put("uniqueVal", ","+propVal+",");
                        data.put("cancelUnique", new ArrayList<>());
                        relationFieldMap.put(entityNumber, data);
                    });
        }
        return relationFieldMap;
    }


    /**
     * Copies one child-row property to the parent row that has the same childentity and
     * fieldnumber, stopping at the first match. Multilingual values are copied as the child row's
     * full locale string, not newValue. Other values are set inside the parent model's init
     * bracket. The redrawn parent row goes out with the child's response.
     */
    public static void updateParentEntry(IFormView view, int rowIndex, String propertyName, Object newValue) {
        DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        String fieldNumber = rowEntity.getString("fieldnumber");
        String entityId = rowEntity.getString("childentity");
        IFormView parentView = view.getParentView();
        IDataModel parentDataModel = parentView.getModel();
        DynamicObjectCollection collection = parentDataModel.getEntryEntity("tpltreeentryentity");
        for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
            DynamicObject dynamicObject = collection.get(rowNum);
            boolean isEntityId = entityId.equals(dynamicObject.getString("childentity"));
            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
            if (!isEntityId || !isFieldNumber) {
                continue;
            }
            Object obj = dynamicObject.get(propertyName);
            if (obj instanceof OrmLocaleValue) {
                ILocaleString localeString = rowEntity.getLocaleString(propertyName);
                dynamicObject.set(propertyName, localeString);
            } else {
                parentDataModel.beginInit();
                dynamicObject.set(propertyName, newValue);
                parentDataModel.endInit();
            }
            parentView.updateView("tpltreeentryentity", rowNum);
            view.sendFormAction(parentView);
            break;
        }
    }

    /**
     * For import templates, copies the ismustinput flag of every field row in the tab's child
     * entry to the parent rows. Parent rows are matched on field number alone, so rows of another
     * entity with the same field number also get the value.
     */
    public static void updateParentEntry(IFormView parentView, String tabPageKey) {
        CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(parentView, tabPageKey);
        IDataModel parentModel = parentView.getModel();
        String value = (String) parentModel.getValue("tmpltype");
        boolean isImport = "IMPT".equalsIgnoreCase(value);
        if (!isImport) return;
        Map<String,Boolean> curTplShowFieldMap = new HashMap<>(16);
        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView childView = parentView.getView(customTabPageId.getTabPageId());
            IDataModel childModel = childView.getModel();
            DynamicObjectCollection dynColl =
                    childModel.getEntryEntity("treeentryentity");
            for (int row = 0; row < dynColl.size(); row++) {
                DynamicObject dyn = dynColl.get(row);
                if (dyn.getBoolean("isfield")) {
                    curTplShowFieldMap.put(dyn.getString("fieldnumber"),dyn.getBoolean("ismustinput"));
                }
            }
        }
        // No cached child view, or no field rows, leaves the parent unchanged.
        if (CollectionUtils.isEmpty(curTplShowFieldMap))
            return;
        Set<String> curTplShowFields = curTplShowFieldMap.keySet();
        DynamicObjectCollection collection = parentModel.getEntryEntity("tpltreeentryentity");
        parentModel.beginInit();
        for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
            DynamicObject dynamicObject = collection.get(rowNum);
            String fieldNumber = dynamicObject.getString("fieldnumber");
            if (curTplShowFields.contains(fieldNumber)) {
                dynamicObject.set("ismustinput", curTplShowFieldMap.get(fieldNumber));
            }
        }
        parentModel.endInit();
        parentView.updateView("tpltreeentryentity");
    }

    /**
     * Locks the must-input and import boxes of the listed fields in the tab's child entry. It acts
     * only for import templates whose import type is an update; any other type returns at once.
     */
    public static void lockMustInputField(IFormView parentView, String tabPageKey,String mustInputField) {
        CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(parentView, tabPageKey);
        IDataModel parentModel = parentView.getModel();
        String value = (String) parentModel.getValue("tmpltype");
        boolean isImport = "IMPT".equalsIgnoreCase(value);
        if (!isImport) return;
        String importType = (String) parentView.getModel().getValue("importtype");
        boolean isUpdateType = OprCategory.isUpdate(importType);
        if(!isUpdateType){return;}
        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView childView = parentView.getView(customTabPageId.getTabPageId());
            IDataModel childModel = childView.getModel();
            DynamicObjectCollection dynColl = childModel.getEntryEntity("treeentryentity");
            if (ObjectUtils.isEmpty(dynColl)) { return; }
            // The comma list is split without trimming, so only exact field numbers are locked.
            List<String> checkFields =
                    Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
            childModel.beginInit();
            for (int i = 0; i < dynColl.size(); i++) {
                DynamicObject dyn = dynColl.get(i);
                String fieldNumber = (String) dyn.get("fieldnumber");
                if (checkFields.contains(fieldNumber)) {
                    childView.setEnable(Boolean.FALSE, i, new String[]{"ismustinput", "isimport"});
                }
            }
            childModel.endInit();
            parentView.sendFormAction(childView);
        }
    }

    /**
     * Applies a tree-node check or uncheck to the child entry and mirrors it to the parent entry.
     * First the matching row's ischecked and isimport are set. A check then rebuilds the node's
     * row from the "disableEntry" cache. An uncheck caches the row and deletes it.
     */
    public static void updateEntryField(Set<TreeNode> checkedNode, TreeNode treeNode, IFormView view, String entityId, String fieldNumber, Boolean newValue) {
        IDataModel model = view.getModel();
        String tmpltype = (String) view.getParentView().getModel().getValue("tmpltype");
        DynamicObjectCollection collection = model.getEntryEntity("treeentryentity");
        // i counts rows as they are scanned. targetIndex stays 0 when no row matches entityId and
        // fieldNumber.
        int i = 0;
        int targetIndex = 0;
        for (Iterator<DynamicObject> iterator = collection.iterator(); iterator.hasNext(); ) {
            DynamicObject dynamicObject = iterator.next();
            boolean isEntityId = entityId.equals(dynamicObject.getString("childentity"));
            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
            if (!isEntityId || !isFieldNumber) {
                i++;
                continue;
            }
            targetIndex = i;
            dynamicObject.set("ischecked", newValue);
            dynamicObject.set("isimport", newValue);
            updateParentEntry(view, entityId, fieldNumber, "ischecked", newValue);
            updateParentEntry(view, entityId, fieldNumber, "isimport", newValue);
            break;
        }
        if (newValue) {
            // 勾选，树表新增
            for (TreeNode node : checkedNode) {
                // A node already in the checked set returns here, before the cache update and
                // redraw at the end of the method.
                if (Objects.nonNull(node) && node.getId().equals(treeNode.getId())) {
                    //重复勾选
                    return;
                }
            }
            // The row is restored from the serialized copy that cacheDisableEntry saved under the
            // tree node id. Its parent rows are added before the row itself.
            DynamicObject dynamicObject = getEntryFromCache(view, treeNode.getId());
            createParentNode(view, dynamicObject);
            creteNode(view, dynamicObject);
            checkedNode.add(treeNode);
            // The grown checked set is saved through EntityTreeServiceHelper, and the parent row
            // is then marked checked and imported.
            EntityTreeServiceHelper.putCheckedNodeToCache(view, checkedNode);
            //被勾选的须引入引出生效
            updateParentEntry(view, entityId, fieldNumber, "ischecked", Boolean.TRUE);
            updateParentEntry(view, entityId, fieldNumber, "isimport", Boolean.TRUE);
        } else {
            // Row 0 and an unmatched row both give targetIndex 0, so neither is ever deleted by an
            // uncheck here.
            if (targetIndex != 0) {
                // 取消勾选
                unchecked(checkedNode, treeNode.getId(), view, treeNode.getId(), targetIndex);
            }
        }
        // The entry cache is refreshed from the current collection before the redraw, so the added
        // or removed rows are in the cached state.
        view.getModel().updateEntryCache(model.getEntryEntity("treeentryentity"));
        view.updateView("treeentryentity");
    }

    /**
     * Adds a row built from a cached row and copies its editable properties onto the new row.
     * isimport and ischecked are always set to true, whatever the cached row held.
     */
    private static void creteNode(IFormView view, DynamicObject dynamicObject) {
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
        int newEntryRow;
        // Rows without a field number (root or group rows) go through the overload that also takes
        // an int argument of 1; field rows use the overload without it.
        if (StringUtils.isBlank(fieldNumber)) {
            // 根节点
            // 添加父节点
            newEntryRow = view.getModel().createNewEntryRow("treeentryentity", 1, dynamicObject);
        } else {
            newEntryRow = view.getModel().createNewEntryRow("treeentryentity", dynamicObject);
        }
        // The index returned by createNewEntryRow is used to fetch the new row, so the properties
        // below land on that row.
        DynamicObject newObject = view.getModel()
                .getEntryEntity("treeentryentity").get(newEntryRow);
        newObject.set("entitydescription", entitydescription);
        newObject.set("displayname", displayname);
        //defvalprop
        newObject.set("defvalprop", defvalprop);
        //defvalname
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
     * Makes sure a restored row has its parent rows. An empty entry first gets the root row from
     * cache key "0". Then the direct parent, looked up in the cache by the row's pid, is added
     * when the entry has no row with that id. Only the direct parent is restored here.
     */
    private static void createParentNode(IFormView view, DynamicObject dynamicObject) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            // 创建根节点
            DynamicObject rootEntry = getEntryFromCache(view, "0");
            creteNode(view, rootEntry);
            TreeEntryGrid entryGrid = view.getControl("treeentryentity");
            // 设置子节点自动展开
            entryGrid.setCollapse(false);
        }
        if (Objects.isNull(getParentNode(view, dynamicObject))) {
            Long pid = dynamicObject.getLong("pid");
            DynamicObject entryFromCache = getEntryFromCache(view, String.valueOf(pid));
            creteNode(view, entryFromCache);
            TreeEntryGrid entryGrid = view.getControl("treeentryentity");
            entryGrid.setCollapse(false);
        }
    }


    /**
     * Scans every row for an id equal to the row's pid. The last matching row is returned, or null
     * when none matches.
     */
    private static DynamicObject getParentNode(IFormView view, DynamicObject dynamicObject) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        DynamicObject parentObj = null;
        long pid = dynamicObject.getLong("pid");
        for (DynamicObject dyn : entryEntity) {
            long id = dyn.getLong("id");
            if (pid == id) {
                parentObj = dyn;
            }
        }
        return parentObj;
    }

    private static void refreshEdit(IFormView view, int targetIndex, boolean newValue,boolean isCusField,String tmpltype) {
    }

    /**
     * Fills the import or export attribute cell of an imported row from the entity's format
     * configuration. Nothing happens when val is false. The entity number is read from row 0's
     * childentity, so every row is treated as belonging to the tab's entity.
     */
    private static void changeImportBtn(IFormView view, boolean val, int row, String tmpltype, String oldVal, String isSheet) {
        Object newVal = null;
        String type = "IMPT".equalsIgnoreCase(tmpltype) ? "imptattr" : "exptattr";
        String typeTemp = "IMPT".equalsIgnoreCase(tmpltype) ? "imptattrtemp" : "exptattrtemp";
        IDataModel model = view.getModel();
        if (val) {
            String fieldnumber = (String) model.getValue("fieldnumber", row);
            String entityNumber = (String) model.getEntryRowEntity("treeentryentity",0).get("childentity");
            if("IMPT".equalsIgnoreCase(tmpltype)){
                Map<String, Map<String, Object>> importF7BdFormatConfig = TemplateEntityFieldUtil.getImportF7BdFormatConfig(entityNumber);
                // 引入
                updateImptExptAttr(view,type,typeTemp,row,importF7BdFormatConfig,fieldnumber,oldVal,isSheet);
            }else{
                Map<String, Map<String, Object>> exportF7BdFormatConfig = TemplateEntityFieldUtil.getExportF7BdFormatConfig(entityNumber);
                updateExptExptAttr(view,entityNumber,type,typeTemp,row,exportF7BdFormatConfig,fieldnumber);
            }
        }
    }

    /**
     * Sets the import attribute and the sheet flag of one row. oldVal wins over the configured
     * "val", and isSheet defaults to "0". A field with no configuration entry is left unchanged.
     * The chosen attribute is also copied to the parent entry.
     */
    private static void updateImptExptAttr(IFormView view, String type, String typeTemp, int row,  Map<String, Map<String, Object>> f7BdFormatConfig, String fieldnumber,String oldVal,String isSheet) {
        IDataModel model = view.getModel();
        Map<String, Object> formatConfigI = f7BdFormatConfig.get(fieldnumber);
        if (formatConfigI != null) {
            String newVal = (String)formatConfigI.get("val");
            String val = StringUtils.isNotEmpty(oldVal)? oldVal : newVal;
            String newIsSheet = StringUtils.isNotEmpty(isSheet)? isSheet : "0";
            model.setValue(type,val, row);
            model.setValue("issheet",newIsSheet, row);
            // Sheet value "1" enables the sheet base-data field names cell.
            if("1".equals(newIsSheet)){
                view.setEnable(Boolean.TRUE, row, new String[]{"sheetbdfieldnames"});
            }
            view.updateView("treeentryentity", row);
            // The attribute cell is editable only when the configuration's "canEdit" is
            // Boolean.TRUE; any other value, including null, disables it.
            if (formatConfigI.get("canEdit")==Boolean.TRUE) {
                view.setEnable(Boolean.TRUE, row, new String[]{type});
            } else {
                view.setEnable(Boolean.FALSE, row, new String[]{type});
            }
            // 同时更新到父页面
            updateParentEntry(view, row, type, val);
            view.setEnable(Boolean.TRUE, row, new String[]{"issheet"});
        }
    }

    /**
     * Sets the export attribute of one row. The parent entry's exptattr for the same entity and
     * field wins over the configured "val". The row's type cell shows the display names of the
     * comma-separated properties, and "exptattrtemp" holds the raw list. Fields with no configured
     * "val" are left as they are.
     */
    private static void updateExptExptAttr(IFormView view, String entityId, String type, String typeTemp, int row,Map<String, Map<String, Object>> f7BdFormatConfig,String fieldnumber) {
        IDataModel model = view.getModel();
        IDataModel parentModel = view.getParentView().getModel();
        DynamicObjectCollection entryEntity = parentModel.getEntryEntity("tpltreeentryentity");
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        String exptAttr = "";
        while (iterator.hasNext()){
            DynamicObject next = iterator.next();
            String entityNumber = next.getString("childentity");
            String field = next.getString("fieldnumber");
            if (HRStringUtils.equals(entityNumber,entityId)&&
                    HRStringUtils.equals(field,fieldnumber)){
                exptAttr = next.getString("exptattr");
                break;
            }
        }
        List<ComboItem> refProps = TemplateExportAttrUtil.getRefProps(entityId, fieldnumber, view.getParentView());
        Map<String, Object> formatConfigI = f7BdFormatConfig.get(fieldnumber);
        if (formatConfigI != null && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(formatConfigI.get("val"))) {
            String newVal = (String)formatConfigI.get("val");
            String val = kd.bos.dataentity.utils.StringUtils.isNotEmpty(exptAttr)? exptAttr : newVal;
            List<String> lists = Arrays.asList(kd.bos.dataentity.utils.StringUtils.split(val, ","));
            String displayName = TemplateExportAttrUtil.getExportPropsDisplayName(entityId, view, lists, row);
            model.setValue(type, displayName, row);
            model.setValue("exptattrtemp", val, row);
            view.updateView("treeentryentity", row);
            // The export attribute stays editable only when more than one reference property is
            // available; with one or none there is nothing to choose.
            if (kd.bos.util.CollectionUtils.isNotEmpty(refProps) && refProps.size() > 1) {
                view.setEnable(Boolean.TRUE, row, new String[]{type});
            } else {
                view.setEnable(Boolean.FALSE, row, new String[]{type});
            }
            // 同时更新到父页面
            updateParentEntry(view, row, type, val);
        }
    }


    /**
     * Saves the row at targetIndex to the "disableEntry" cache under the given key, then deletes
     * it and drops every checked node with that id. The cached copy lets a later check restore the
     * row.
     */
    private static void unchecked(Set<TreeNode> checkedNode, String nodeId, IFormView view, String fieldNumber, int targetIndex) {
        cacheDisableEntry(view, fieldNumber, targetIndex);
        view.getModel().deleteEntryRow("treeentryentity", targetIndex);
        checkedNode.removeIf(e -> Objects.nonNull(e) && e.getId().equals(nodeId));
    }

    /**
     * Reads the "disableEntry" map of serialized rows and deserializes the one stored under the
     * key with the current entry's object type. The first deserialized object is returned.
     */
    private static DynamicObject getEntryFromCache(IFormView view, String fieldNumber) {
        String jsonStr = view.getPageCache().get("disableEntry");
        Map<String, String> disableEntryMap;
        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        Object[] cacheObject = DynamicObjectSerializeUtil.deserialize(disableEntryMap.get(fieldNumber), dynamicObjectType);
        return (DynamicObject) cacheObject[0];
    }

    /**
     * Serializes the row at targetIndex with the entry's object type and stores it in the
     * "disableEntry" map under the key, replacing any earlier copy under that key.
     */
    public static void cacheDisableEntry(IFormView view, String fieldNumber, int targetIndex) {
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        DynamicObject dynamicObject = view.getModel().getEntryEntity("treeentryentity").get(targetIndex);
        String jsonStr = view.getPageCache().get("disableEntry");
        Map<String, String> disableEntryMap;
        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }
        String objectSerialization = DynamicObjectSerializeUtil.serialize(new Object[]{dynamicObject}, dynamicObjectType);
        disableEntryMap.put(fieldNumber, objectSerialization);
        view.getPageCache().put("disableEntry", SerializationUtils.toJsonString(disableEntryMap));
    }

    /**
     * Sets one property on the first parent row that matches both entity number and field number.
     * The set runs inside the parent model's init bracket, and only that row is redrawn and
     * forwarded with the child's response.
     */
    public static void updateParentEntry(IFormView view, String entityNumber, String fieldNumber, String propertyName, Object newValue) {
        IFormView parentView = view.getParentView();
        IDataModel parentDataModel = parentView.getModel();
        DynamicObjectCollection collection = parentDataModel.getEntryEntity("tpltreeentryentity");
        for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
            DynamicObject dynamicObject = collection.get(rowNum);
            boolean isEntityId = entityNumber.equals(dynamicObject.getString("childentity"));
            if (isEntityId) {
                boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
                if (isFieldNumber) {
                    parentDataModel.beginInit();
                    dynamicObject.set(propertyName, newValue);
                    parentDataModel.endInit();
                    parentView.updateView("tpltreeentryentity", rowNum);
                    view.sendFormAction(parentView);
                    break;
                }
            }
        }

    }

    /**
     * Resets the editability, menus and styling of every child entry row from its flags and fills
     * the import or export attribute cells. isRowUpd adds per-row redraws for the must-input cells
     * it changes. The template type must equal "IMPT" exactly, case included, for the import-only
     * menu rule.
     */
    public static void refreshChildEntryFieldDisplay(IFormView view,boolean isRowUpd) {
        String tmpltype = (String) view.getParentView().getModel().getValue("tmpltype");
        boolean isImport = "IMPT".equals(tmpltype);
        EntryGrid entryGrid = view.getControl("treeentryentity");
        DynamicObjectCollection dynColl = view.getModel().getEntryEntity("treeentryentity");
        if (CollectionUtils.isEmpty(dynColl)){return;}
        int index = 0;
        AbstractGrid grid = view.getControl("treeentryentity");
        List<CellStyle> csList = new ArrayList<>(8);
        // One style puts a foreground colour on the tplentityname column. Each custom row gets a
        // clone with its own row index, so the shared template is never changed.
        CellStyle cs = new CellStyle();
        cs.setForeColor("#1BA854");
        cs.setFieldKey("tplentityname");
        for (DynamicObject dy : dynColl) {
            String imptAttr = dy.getString("imptattr");
            String isSheet = dy.getString("issheet");
            // 自定义字段
            boolean isCusField = dy.getBoolean("iscusfield");
            // 是否字段行
            boolean isfield = dy.getBoolean("isfield");
            //设置默认不可编辑
            view.setEnable(Boolean.FALSE, index, new String[]{"imptattr", "exptattr","issheet" ,"sheetbdfieldnames"});
            boolean isimport = dy.getBoolean("isimport");
            changeImportBtn(view, isimport, index, tmpltype, imptAttr, isSheet);
            // Rows that are neither a field nor a custom field are group rows. Their text and
            // attribute cells are locked, their move, add and delete items are hidden, and they
            // are set as must-input.
            if (!isfield && !isCusField) {
                // 父节点
                // 设置单元格不可编辑
                view.setEnable(Boolean.FALSE, index, new String[]{"entitydescription", "displayname","fieldimportdesc"
                        ,"imptattr","exptattr"});
                // 隐藏操作菜单
                entryGrid.hideOperateItems("operationcolumnap", index, Lists.newArrayList("moveentryup"
                        , "moveentrydown", "new", "delete"));
                // 设置为必填
                dy.set("ismustinput",true);
                if (isRowUpd){
                    view.updateView("ismustinput", index);
                }
            }
            // 不是引入的隐藏新增菜单
            if (!isImport) {
                // Export templates hide the "new" operation on every row.
                entryGrid.hideOperateItems("operationcolumnap", index, Lists.newArrayList("new"));
            }
            // 自定义字段设置单元格颜色
            if (isCusField) {
                view.setEnable(Boolean.FALSE, index, new String[]{"displayname", "issheet","sheetbdfieldnames","imptattr","exptattr"});
                CellStyle csClone = org.apache.commons.lang3.SerializationUtils.clone(cs);
                csClone.setRow(index);
                csList.add(csClone);
                grid.setCellStyle(csList);
            } else {
                // For standard rows, display name and import description are editable only on
                // field rows.
                view.setEnable(isfield, index, new String[]{"displayname", "fieldimportdesc"});
            }
            // 仅自定义字段可编辑字段编码和字段名称
            view.setEnable(isCusField, index, new String[]{"fieldnumber", "fieldname"});
            // Run for every row, so a row that is not must-input clears the must-input flag on its
            // parent row and on row 0.
            setParentEntryInput(view, dynColl, dy,isRowUpd);
            index++;
        }
        view.getModel().updateEntryCache(dynColl);
    }


    /**
     * 子节点非必填时，将其父节点和根节点设置为非必填
     * @param view
     * @param collection
     * @param dynamicObject
     * @param isRowUpd
     * @return
     */
    public static DynamicObject setParentEntryInput(IFormView view, DynamicObjectCollection collection, DynamicObject dynamicObject,
                                                    boolean isRowUpd) {
        // Scans the collection for the row whose id equals this row's pid. targetIndex stays 0 if
        // no parent is found, in which case nothing changes.
        DynamicObject targetObj = null;
        int targetIndex = 0;
        long pId = dynamicObject.getLong("pid");
        for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
            DynamicObject dyn = collection.get(rowNum);
            long id = dyn.getLong("id");
            if (pId == id) {
                targetObj = dyn;
                targetIndex = rowNum;
                break;
            }
        }
        boolean isMustInput = dynamicObject.getBoolean("ismustinput");
        // Example: a child that is not must-input, whose parent is at row 3, sets row 3 and row 0
        // to not must-input. Row 0 is the row updated as the root. A must-input child changes
        // nothing.
        if (!isMustInput && targetObj != null) {
            targetObj.set("ismustinput", false);
            DynamicObject rootNode = collection.get(0);
            rootNode.set("ismustinput", false);
            if (isRowUpd) {
                view.updateView("ismustinput", targetIndex);
                view.updateView("ismustinput", 0);
            }
        }
        return null;
    }

    /**
     * Returns the attachment data of the "attpanelapcustomtpl" panel.
     */
    public static List<Map<String, Object>> getCustomTplAttData(IFormView view) {
        AttachmentPanel att = view.getControl("attpanelapcustomtpl");
        return att.getAttachmentData();
    }

    /**
     * Returns true when that attachment panel holds no attachments.
     */
    public static boolean isCustomTpl(IFormView view) {
        return CollectionUtils.isEmpty(TemplateFormCommonUtil.getCustomTplAttData(view));
    }

    /**
     * Looks up prop among all fields of the entity, including entry fields, and returns its
     * display name as text, or "" when the field is not there.
     */
    public static String getDisplayName(String entityNumber,String prop) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        IDataEntityProperty dataEntityProperty = allFields.get(prop);
        if (Objects.nonNull(dataEntityProperty)){
            return dataEntityProperty.getDisplayName().toString();
        }
        return "";
    }

    /**
     * Turns a dotted property path into a display label. "ent.f" gives f's name. "ent.bd.f" gives
     * "bd name.f name" when bd is base data, or f's name alone when bd is an entry.
     * "ent.mbd.sub.f" gives "mbd.sub.f" names through a multi-select base data field. One segment,
     * or a last segment of "billhead", gives "".
     */
    public static String getDisplayName(String rightProp) {
        String mainEntityNumber = "";
        String propName = "";
        String baseData = "";
        String subData = "";
        String[] split = rightProp.split("\\.");

        if(split.length==1){
            mainEntityNumber = rightProp;
            return "";
        }else if(split.length==2) {
            mainEntityNumber = split[0];
            propName = split[1];
        }else if(split.length==3){
            mainEntityNumber = split[0];
            baseData  = split[1];
            propName  = split[2];
        }else if(split.length==4){
            mainEntityNumber = split[0];
            baseData  = split[1];
            subData = split[2];
            propName  = split[3];
        }
        if ("billhead".equals(propName)){
            return "";
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
        DataEntityPropertyCollection mainEntityProperties = mainEntityType.getProperties();
        String displayName = null;
        // A four-part path goes through the multi-select base data's own type to the base data
        // field "sub", and then to that field's referenced type. Each segment falls back to its
        // property name when it has no display name.
        if(StringUtils.isNotBlank(subData)){
            // 多选基础资料
            DataEntityPropertyCollection baseProperties = ((BasedataProp) mainEntityProperties.get(baseData))
                    .getComplexType().getProperties();
            // 原始基础资料
            BasedataProp subEntityProperty = (BasedataProp) baseProperties.get(subData);
            DataEntityPropertyCollection properties = subEntityProperty.getComplexType().getProperties();
            propName = properties.get(propName).getDisplayName() == null ? properties.get(propName).getName() :  properties.get(propName).getDisplayName().getLocaleValue();
            baseData = mainEntityProperties.get(baseData).getDisplayName() == null ?  mainEntityProperties.get(baseData).getName() : mainEntityProperties.get(baseData).getDisplayName().getLocaleValue();
            subData = baseProperties.get(subData).getDisplayName() == null ? baseProperties.get(subData).getName() :  baseProperties.get(subData).getDisplayName().getLocaleValue();
            displayName = baseData + "."+ subData + "."+propName;
        }else if(StringUtils.isNotBlank(baseData)){
            IDataEntityProperty dataEntityProperty = mainEntityProperties.get(baseData);
            // A three-part path whose middle property is neither base data nor an entry leaves
            // displayName null.
            if (dataEntityProperty instanceof BasedataProp){
                DataEntityPropertyCollection baseProperties = ((BasedataProp) mainEntityProperties.get(baseData))
                        .getComplexType().getProperties();
                propName = baseProperties.get(propName).getDisplayName() == null ? baseProperties.get(propName).getName() :  baseProperties.get(propName).getDisplayName().getLocaleValue();
                baseData = mainEntityProperties.get(baseData).getDisplayName() == null ?  mainEntityProperties.get(baseData).getName() : mainEntityProperties.get(baseData).getDisplayName().getLocaleValue();
                //属性的翻译内容
                displayName = baseData + "."+propName;
            }else if (dataEntityProperty instanceof EntryProp){
                Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
                propName = allFields.get(propName).getDisplayName() == null ? allFields.get(propName).getName() :  allFields.get(propName).getDisplayName().getLocaleValue();
                displayName = propName;
            }
        }else{
            propName = mainEntityProperties.get(propName).getDisplayName() == null ? mainEntityProperties.get(propName).getName() :  mainEntityProperties.get(propName).getDisplayName().getLocaleValue();
            displayName = propName;
        }
        return displayName;
    }

    /**
     * Returns the last segment of a dotted path of two to four parts, so "ent.bd.name" gives
     * "name". A single segment, or a last segment of "billhead", gives "". Longer paths leave
     * propName empty and return "".
     */
    public static String getFieldNumber(String prop) {
        String mainEntityNumber = "";
        String propName = "";
        String baseData = "";
        String subData = "";
        String[] split = prop.split("\\.");
        if(split.length==1){
            mainEntityNumber = prop;
            return "";
        }else if(split.length==2) {
            mainEntityNumber = split[0];
            propName = split[1];
        }else if(split.length==3){
            mainEntityNumber = split[0];
            baseData  = split[1];
            propName  = split[2];
        }else if(split.length==4){
            mainEntityNumber = split[0];
            baseData  = split[1];
            subData = split[2];
            propName  = split[3];
        }
        if ("billhead".equals(propName)){
            return "";
        }
        return propName;
    }

    /**
     * Disables the display name, sheet, import attribute and sheet field-name cells on every child
     * row. Non-field rows also get the entity description and import description disabled, and
     * field rows are passed to refreshEdit with their import and custom flags.
     */
    public static void setCusFieldEnable(IFormView view) {
        DynamicObjectCollection collection = view.getModel().getEntryEntity("treeentryentity");
        String tmpltype = (String) view.getParentView().getModel().getValue("tmpltype");
        int i = 0;
        for (Iterator<DynamicObject> iterator = collection.iterator(); iterator.hasNext(); ) {
            DynamicObject dynamicObject = iterator.next();
            boolean isCusField = dynamicObject.getBoolean("iscusfield");
            boolean isField = dynamicObject.getBoolean("isfield");
            boolean isImport = dynamicObject.getBoolean("isimport");
            view.setEnable(Boolean.FALSE, i, new String[]{"displayname", "issheet"
                    , "imptattr", "sheetbdfieldnames"});
            if (isField) {
                refreshEdit(view, i, isImport, isCusField, tmpltype);
            } else {
                view.setEnable(Boolean.FALSE, i, new String[]{"displayname", "issheet"
                        , "imptattr", "entitydescription", "fieldimportdesc"});
            }
            i++;
        }
    }

    /**
     * Re-syncs the child tab's field tree with the comma lists of required and cancelled-unique
     * fields. It needs the root node JSON in the child's "rootNode" page cache and returns when
     * that is blank. Nodes are matched from the root's children by
     * EntityTreeServiceHelper.checkNodes.
     */
    public static void refreshTree(IFormView parentView,String mainEntityNumber, String mustInputField, String cancelUniqueVal) {
        CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(parentView, mainEntityNumber);
        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView view = parentView.getView(customTabPageId.getTabPageId());
            List<String> checkFields =
                    Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
            List<String> uncheckFields =
                    Arrays.stream(cancelUniqueVal.split(",")).collect(Collectors.toList());
            TreeView treeView = view.getControl("treeviewap");
            String rootNodeStr = view.getPageCache().get("rootNode");
            if (StringUtils.isBlank(rootNodeStr)) {
                return;
            }
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            // 被勾选节点
            Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
            // 被取消勾选节点
            Set<TreeNode> unCheckedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
            List<TreeNode> children = rootNode.getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                EntityTreeServiceHelper.checkNodes(children, checkFields, checkedTreeNode);
            }
            if (!CollectionUtils.isEmpty(children)) {
                EntityTreeServiceHelper.checkNodes(children, uncheckFields, unCheckedTreeNode);
            }
            // 重新勾选前台树节点，并设置节点不可编辑
            for (TreeNode treeNode : checkedTreeNode) {
                treeView.checkNode(treeNode);
                treeView.treeNodeCheck(treeNode
                        .getParentid(), treeNode.getId(), true);
                treeNode.setDisabled(true);
                treeView.updateNode(treeNode);
            }
            // 取消勾选前台树节点，并设置节点可编辑
            for (TreeNode treeNode : unCheckedTreeNode) {
                treeView.uncheckNode(treeNode.getId());
                treeNode.setDisabled(false);
                treeView.treeNodeCheck(treeNode
                        .getParentid(), treeNode.getId(), false);
                treeView.updateNode(treeNode);
            }
            view.updateView("treeviewap");
            // The redrawn tree is forwarded with the parent's response, since the call starts in
            // the parent view.
            parentView.sendFormAction(view);
        }
    }

    /**
     * Removes group rows that no longer have child rows, and removes the root when it is the last
     * row left. Every deleted row is first cached in "disableEntry" under its id, so
     * createParentNode and updateEntryField can restore it.
     */
    public static void deleteParentNode(IFormView view) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        Long rootId = null;
        for (DynamicObject dynamicObject : entryEntity) {
            Long pid = dynamicObject.getLong("pid");
            // The root is the first row whose pid is empty or 0.
            if (ObjectUtils.isEmpty(pid) || pid == 0) {
                rootId = dynamicObject.getLong("id");
                break;
            }
        }
        List<DynamicObject> entryNodeList = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject dynamicObject : entryEntity) {
            Long pid = dynamicObject.getLong("pid");
            if (pid.equals(rootId)) {
                entryNodeList.add(dynamicObject);
            }
        }
        for (DynamicObject dynamicObject : entryNodeList) {
            Long id = dynamicObject.getLong("id");
            List<DynamicObject> children = Lists.newArrayListWithExpectedSize(16);
            // The list only tests whether any row has this group as its parent; what it holds does
            // not matter, only whether it is empty.
            for (DynamicObject dy : entryEntity) {
                Long pid = dy.getLong("pid");
                if (pid.equals(id)) {
                    children.add(dynamicObject);
                }
            }
            if (CollectionUtils.isEmpty(children)) {
                // 删除
                int targetIndex = 0;
                int i =0;
                DynamicObjectCollection collection = view.getModel()
                        .getEntryEntity("treeentryentity");
                for (Iterator<DynamicObject> iterator = collection.iterator(); iterator.hasNext(); ) {
                    DynamicObject next = iterator.next();
                    boolean isId = id.equals(next.getLong("id"));
                    if (isId) {
                        targetIndex = i;
                        break;
                    }
                    i++;
                }
                cacheDisableEntry(view, String.valueOf(id), targetIndex);
                view.getModel().deleteEntryRow("treeentryentity", targetIndex);
            }
        }
        DynamicObjectCollection collection = view.getModel()
                .getEntryEntity("treeentryentity");
        // A lone remaining row is the root. It is cached both under its own id and under "0", the
        // key createParentNode uses to rebuild the root.
        if (collection.size()==1){
            // 删除根节点
            DynamicObject dynamicObject = collection.get(0);
            cacheDisableEntry(view, String.valueOf(dynamicObject.getLong("id")), 0);
            cacheDisableEntry(view, "0", 0);
            view.getModel().deleteEntryRow("treeentryentity", 0);
        }
    }

    /**
     * A field is kept only when its features mark it importable and it is none of the eleven
     * excluded field kinds, such as status, check box, radio, modifier, picture, avatar, icon,
     * attachment, attachment count and print count.
     */
    public static boolean isValid(Field field) {
        return field.getFeatures()
                .isImportable()
                && !(field instanceof BillStatusField) && !(field instanceof CheckBoxField)
                && !(field instanceof RadioField) && !(field instanceof RadioGroupField)
                && !(field instanceof ModifierField) && !(field instanceof PictureField)
                && !(field instanceof UserAvatarField) && !(field instanceof IconField)
                && !(field instanceof AttachmentCountField) && !(field instanceof AttachmentField) && !(field instanceof PrintCountField);
    }

    /**
     * Maps each entity behind a query entity to the names of its fields that the query selects.
     * Non-query entities give an empty map. Every selected alias is assigned to the first joined
     * entity name it starts with, or to the main entity when none matches.
     */
    public static Map<String, List<String>> getQueryEntityTypeFieldMap(String queryEntityNumber) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(queryEntityNumber);
        // 查询实体字段映射关系 key 主实体名称； valu e 选择查询字段list
        Map<String, List<String>> queryFieldMap = Maps.newHashMapWithExpectedSize(16);
        if (mainType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType) mainType;
            // 获取主实体名称
            String mainEntityNumber = queryType.getMainEntityType().getName();
            //  获取查询实体选择字段
            List<QuerySelectField> selectFields = queryType.getSelectFields();
            // 获取查询实体关联实体
            List<MainEntityType> allJoinEntityType = queryType.getAllJoinEntityType();
            // The main entity is added after the joined entities so its fields are compared in the
            // same loop.
            allJoinEntityType.add(queryType.getMainEntityType());
            // 获取关联表list
            List<String> joinEntityList = getJoinEntityList(queryType);
            // 获取关联表字段 和选择的字段对比
            for (MainEntityType mainEntityType : allJoinEntityType) {
                String entityNumber = mainEntityType.getName();
                MainEntityType joinEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                // 子单据体或子分录需要使用 父实体.子实体
                Map<String, IDataEntityProperty> allFields = joinEntityType.getAllFields();
                for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
                    String fieldNumber = entry.getKey();
                    String newFieldNumber = fieldNumber;
                    IDataEntityProperty prop = entry.getValue();
                    for (QuerySelectField selectField : selectFields) {
                        String alias = selectField.getAlias();
                        String queryFieldEntity = getFieldEntity(alias, joinEntityList);
                        if (HRStringUtils.isEmpty(queryFieldEntity)) {
                            queryFieldEntity = mainEntityNumber;
                        }
                        if (!entityNumber.equals(queryFieldEntity)) {
                            continue;
                        }
                        // Fields inside an entry or tree entry are compared as "entry.field", for
                        // example "entryA.fieldB".
                        if (prop.getParent() instanceof EntryType || prop.getParent() instanceof TreeEntryType) {
                            newFieldNumber = prop.getParent().getName() + "." + prop.getName();
                        }
                        // 字段属于主实体
                        if (StringUtils.equalsIgnoreCase(mainEntityNumber, queryFieldEntity)) {
                            List<String> queryFields = queryFieldMap.getOrDefault(queryFieldEntity, new ArrayList<>(16));
                            if (newFieldNumber.equals(alias)) {
                                queryFields.add(prop.getName());
                            }
                            queryFieldMap.put(queryFieldEntity, queryFields);
                        } else {
                            List<String> queryFields = queryFieldMap.getOrDefault(queryFieldEntity, new ArrayList<>(16));
                            String replace = alias.replace(queryFieldEntity + "." , "");
                            if (newFieldNumber.equals(replace)) {
                                queryFields.add(prop.getName());
                            }
                            queryFieldMap.put(queryFieldEntity, queryFields);
                        }
                    }
                }
            }
        }
        return queryFieldMap;
    }

    /**
     * Maps each entity behind a query entity to a map of its base data field names and the
     * selected aliases that contain them. For the main entity, an alias "bd.name" under base data
     * field "bd" is stored as "mainEntity.bd.name". Joined-entity aliases are stored as they are.
     */
    public static Map<String, Map<String, List<String>>> getQueryEntityTypeBaseFieldMap(String queryEntityNumber) {
        // 查询实体字段映射关系 key 主实体名称； value 选择查询字段list
        Map<String, Map<String, List<String>>> queryBaseFieldMap = Maps.newHashMapWithExpectedSize(16);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(queryEntityNumber);
        if (mainType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType) mainType;
            // 获取主实体名称
            String mainEntityNumber = queryType.getMainEntityType().getName();
            //  获取查询实体选择字段
            List<QuerySelectField> selectFields = queryType.getSelectFields();
            // 获取查询实体关联实体
            List<MainEntityType> allJoinEntityType = queryType.getAllJoinEntityType();
            allJoinEntityType.add(queryType.getMainEntityType());
            // 获取关联表list
            List<String> joinEntityList = getJoinEntityList(queryType);
            // 获取关联表字段 和选择的字段对比
            for (MainEntityType mainEntityType : allJoinEntityType) {
                String entityNumber = mainEntityType.getName();
                MainEntityType joinEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                // 子单据体或子分录需要使用 父实体.子实体
                Map<String, IDataEntityProperty> allFields = joinEntityType.getAllFields();
                for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
                    String fieldNumber = entry.getKey();
                    String newFieldNumber = fieldNumber;
                    IDataEntityProperty prop = entry.getValue();
                    for (QuerySelectField selectField : selectFields) {
                        String alias = selectField.getAlias();
                        String queryFieldEntity = getFieldEntity(alias, joinEntityList);
                        if (HRStringUtils.isEmpty(queryFieldEntity)) {
                            queryFieldEntity = mainEntityNumber;
                        }
                        if (!entityNumber.equals(queryFieldEntity)) {
                            continue;
                        }
                        if (prop.getParent() instanceof EntryType || prop.getParent() instanceof TreeEntryType) {
                            newFieldNumber = prop.getParent().getName() + "." + prop.getName();
                        }
                        // 字段属于主实体
                        if (StringUtils.equalsIgnoreCase(mainEntityNumber, queryFieldEntity)) {
                            Map<String, List<String>> baseFieldMap = queryBaseFieldMap.getOrDefault(queryFieldEntity, new HashMap<>(16));
                            if (prop instanceof BasedataProp && alias.contains(newFieldNumber)) {
                                List<String> queryFields = baseFieldMap.getOrDefault(prop.getName(), new ArrayList<>(16));
                                queryFields.add(queryFieldEntity + "." +alias);
                                baseFieldMap.put(prop.getName(), queryFields);
                            }
                            queryBaseFieldMap.put(queryFieldEntity,baseFieldMap);
                        } else {
                            Map<String, List<String>> baseFieldMap = queryBaseFieldMap.getOrDefault(queryFieldEntity, new HashMap<>(16));
                            if (prop instanceof BasedataProp && alias.contains(queryFieldEntity + "." + newFieldNumber)) {
                                List<String> queryFields = baseFieldMap.getOrDefault(prop.getName(), new ArrayList<>(16));
                                queryFields.add(alias);
                                 baseFieldMap.put(prop.getName(), queryFields);
                            }
                            queryBaseFieldMap.put(queryFieldEntity,baseFieldMap);
                        }
                    }
                }
            }
        }
        return queryBaseFieldMap;
    }

    /**
     * Returns the first joined entity name that the alias starts with, or "" when none does. Order
     * matters, because a shorter name that prefixes a longer one wins when it comes first.
     */
    private static String getFieldEntity(String queryField, List<String> joinEntityList) {
        String entity = "";
        for (String joinEntity : joinEntityList) {
            if (queryField.startsWith(joinEntity)) {
                entity = joinEntity;
                break;
            }
        }
        return entity;
    }

    /**
     * Returns the entity names of the query's joins in join order.
     */
    private static List<String> getJoinEntityList(QueryEntityType queryEntityTpe) {
        List<JoinEntity> joinEntityList = queryEntityTpe.getJoinEntitys();
        List<String> entityList = new ArrayList<>(joinEntityList.size());
        for (JoinEntity joinEntity : joinEntityList) {
            entityList.add(joinEntity.getEntityName());
        }
        return entityList;
    }

    /**
     * Reads the query entity chosen on the model and returns the selected field names for one
     * entity behind it, or a new empty list when that entity has none.
     */
    public static List<String> getQuerySelectField(IDataModel model, String entityNumber) {
        DynamicObject queryBizobject = (DynamicObject) model.getValue("queryentity");
        String queryEntityNumber = "";
        // 获取查询实体
        if (Objects.nonNull(queryBizobject)) {
            queryEntityNumber = Objects.nonNull(queryBizobject) ? queryBizobject.getString("number") : "";
        }
        Map<String, List<String>> queryEntityTypeFieldMap = TemplateFormCommonUtil.getQueryEntityTypeFieldMap(queryEntityNumber);
        return Objects.nonNull(queryEntityTypeFieldMap.get(entityNumber)) ? queryEntityTypeFieldMap.get(entityNumber) : Lists.newArrayList();
    }

    /**
     * Reads the chosen query entity and returns the aliases selected through one base data field
     * of one entity, or a new empty list when either the entity or the field is missing.
     */
    public static List<String> getQuerySelectBaseField(IDataModel model, String entityNumber,String baseDataKey) {
        DynamicObject queryBizobject = (DynamicObject) model.getValue("queryentity");
        String queryEntityNumber = "";
        // 获取查询实体
        if (Objects.nonNull(queryBizobject)) {
            queryEntityNumber = Objects.nonNull(queryBizobject) ? queryBizobject.getString("number") : "";
        }
        Map<String, Map<String, List<String>>> queryEntityTypeBaseFieldMap = TemplateFormCommonUtil.getQueryEntityTypeBaseFieldMap(queryEntityNumber);
        Map<String, List<String>> entityBaseFieldMap = queryEntityTypeBaseFieldMap.get(entityNumber);
        if (Objects.nonNull(entityBaseFieldMap)){
            return Objects.nonNull(entityBaseFieldMap.get(baseDataKey)) ? entityBaseFieldMap.get(baseDataKey) : Lists.newArrayList();
        }
        return Lists.newArrayList();
    }

    /**
     * Joins the ids and display values of a multi-select base data value, in order and separated
     * by commas. Two rows with ids 1 and 2 and names A and B give ("1,2", "A,B"). It returns null
     * for a null or empty collection or a null property.
     */
    public static Pair<String, String> getMulBasedataPropValue(DynamicObjectCollection mulSelObjs, MulBasedataProp mulbdProp){
        if (mulSelObjs == null || mulSelObjs.size() == 0 || mulbdProp == null) {
            return null;
        }
        StringBuilder nameSb = new StringBuilder();
        StringBuilder idSb =new StringBuilder();
        for (DynamicObject mulSelObj : mulSelObjs) {
            IComplexProperty refBaseProp = mulbdProp.getRefBaseProp();
            DynamicObject refBaseObj = (DynamicObject) refBaseProp.getValue(mulSelObj);
            Object displayPropObj = refBaseObj.get(mulbdProp.getDisplayProp());
            // A row whose referenced base data has no display value is skipped entirely, so its id
            // is left out too and the two lists stay aligned.
            if (displayPropObj == null) {
                continue;
            }
            // The id comes from the row's "fbasedataid" object, while the name comes from the
            // display property of the object reached through the reference property.
            String value = String.valueOf(((DynamicObject)mulSelObj.get("fbasedataid")).getPkValue());
            String nameValue = displayPropObj.toString();
            if(!kd.bos.dataentity.utils.StringUtils.isBlank(value)){
                if (idSb.length() > 0) {
                    idSb.append(",");
                }
                idSb.append(value);
            }
            if(!kd.bos.dataentity.utils.StringUtils.isBlank(nameValue)){
                if (nameSb.length() > 0) {
                    nameSb.append(",");
                }
                nameSb.append(nameValue);
            }
        }
        return Pair.of(idSb.toString(),nameSb.toString());
    }
}
