/*
 * Drives the edit form for an entry-level import or export template. It keeps the template header,
 * the field tree entry "tpltreeentryentity" and one child tab page per entity in step. Choosing an
 * entity fills the entry-type combo, and choosing an entry type adds a tab page and its field
 * rows; changing the template type or the import type rebuilds or refreshes those pages. Before
 * preview, download or save, the field choices are read back from every child tab page
 * (getFieldOrder), and the pages are rebuilt in that order (sortField). Save is blocked by checks
 * on codes, names, custom fields, default values, apply scope and per-entity import fields. Modal
 * dialogs for plugins, styles and org selection report back through closedCallBack, keyed by
 * action id.
 */
package kd.hrmp.hies.entry.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.TreeSubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.dto.CustomTabPageId;
import kd.hr.hies.common.dto.EntityFieldContext;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.enu.EnumApplyScopeType;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hr.hies.common.constant.TemplateConfConst;
import kd.hrmp.hies.entry.common.util.TemplateEntityFieldUtil;
import kd.hrmp.hies.entry.common.util.TemplateFormCommonUtil;
import kd.hrmp.hies.entry.mservice.api.IEntryTemplateService;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Implements TemplateConfConst so its constants can be used unqualified. The class holds no
 * instance fields; the only per-view state it keeps is stored in the page cache, under
 * TPL_CURRENT_TAB and under the template type key.
 */
public class TemplateConfPlugin extends HRBaseDataCommonEdit
    implements UploadListener, RowClickEventListener, TabSelectListener,
    BeforeF7SelectListener, ClickListener, TemplateConfConst {

  private static final Log log = LogFactory.getLog(TemplateConfPlugin.class);

  /**
   * Action id set on the plugin-selection dialog opened by showPlugin. closedCallBack compares it
   * ignoring case to store the returned plugin list.
   */
  public static final String ACTION_SELECT_SERVICE_PLUGINS = "closeCallBack_selectServicePlugins";

  /**
   * Action id attached to the org F7 lookup in beforeF7Select, so that closedCallBack can write
   * the chosen org back and restore the cached template type.
   */
  public static final String ACTION_CLOSECALLBACK_ORGFIELD = "closeCallBack_orgField";

  /**
   * Action id of the style dialog opened from BTN_CONFIGCSS. Its return data must carry
   * fieldstyle, fieldmerge and fieldorder objects.
   */
  public static final String ACTION_CLOSECALLBACK_CONFIGCSS = "closeCallBack_configcss";

  public static final String BTN_CONFIGCSS = "btn_configcss";

  public static final String KEY_BTNOK = "btnok";
  public static final String KEY_BTNCANCEL = "btncancel";

  /**
   * Page cache key under which tabSelected stores the key of the most recently selected tab.
   */
  private static final String TPL_CURRENT_TAB = "tpl_current_tab";

  /**
   * Template type field. In this class "IMPT" marks an import template; every other value,
   * including "EXPT", is handled as export.
   */
  private static final String FIELD_TEMPLATETYPE = "tmpltype";

  private static final String FIELD_ORG = "orgfield";

  /**
   * Custom parameter holding an entity id when the form is opened from a business document.
   * afterCreateNewData preselects that entity and fills the entry-type combo.
   */
  private static final String PARAM_BINDENTITYID = "bindEntityId";

  public static final String BTN_PREVIEW = "btn_preview";

  public static final String BAR_PREVIEW = "bar_preview";

  public static final String DO_PREVIEW = "dopreview";

  public static final String LABEL_DOWNTPL = "labelap_downtpl";

  public static final String LABEL_VIEWQUERYENTITY = "labelap_viewqueryentity";

  public static final String LABEL_MANUALLY = "labelap_manually";

  /**
   * Collapsible field configuration panel. It is expanded whenever an entity is chosen, a record
   * is loaded or defaults are applied.
   */
  public static final String FIELD_CONF_PANEL = "advconap3";

  @Override
  public void registerListener(final EventObject evt) {

    // The superclass registers its listeners first. After that, F7 hooks go on the entity and org
    // fields, and click hooks go on buttons and labels, the field toolbar and the object tab, so
    // all these events reach this instance's callbacks.
    super.registerListener(evt);
    BasedataEdit mainEntityBaseData = this.getView().getControl("entity");
    mainEntityBaseData.addBeforeF7SelectListener(this);

    this.addClickListeners(new String[]{"plugin", "configfieldcond", BTN_PREVIEW, BTN_CONFIGCSS,
        KEY_BTNOK});

    BasedataEdit orgField = this.getView().getControl(FIELD_ORG);
    orgField.addBeforeF7SelectListener(this);

    this.addClickListeners(
        new String[]{"advcontoolbarap3", "bdpropkey", "pagepanel", LABEL_DOWNTPL,
            LABEL_MANUALLY, LABEL_VIEWQUERYENTITY});

    Toolbar fieldToolbar = this.getControl("toobar_field");
    fieldToolbar.addItemClickListener(this);

    Tab tab = this.getControl("objtabap");
    tab.addTabSelectListener(this);
  }

  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    // Sets the window caption from the stored template before the form opens. New records without
    // a primary key keep the default caption.
    FormShowParameter formShowParameter = e.getFormShowParameter();
    Map<String, Object> customParams = formShowParameter.getCustomParams();
    // Only the presence of an iscopy parameter matters, not its value. A copy gets a fixed
    // caption.
    Object iscopy = customParams.get("iscopy");

    if (formShowParameter instanceof BaseShowParameter) {
      Object pkId = ((BaseShowParameter) e.getFormShowParameter()).getPkId();
      if (Objects.isNull(pkId)) {
        return;
      }
      // Loads the stored template only to read its type and name for the caption.
      DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "hies_entry_tpl");
      boolean isImport = "IMPT".equals(dynamicObject.getString(FIELD_TEMPLATETYPE));

      // Copies get the plain import-copy or export-copy caption with no name, and the method
      // returns before the named caption is built.
      if (iscopy != null) {
        if (isImport) {
          formShowParameter.setCaption(
              ResManager.loadKDString("复制引入模板", HiesEntryRes.TemplateConfPlugin_47.resId(),
                  "hrmp-hies-entry"));
        } else {
          formShowParameter.setCaption(
              ResManager.loadKDString("复制引出模板", HiesEntryRes.TemplateConfPlugin_46.resId(),
                  "hrmp-hies-entry"));
        }
        return;
      }

      // Otherwise the template name fills the %s of the type caption. For example, an import
      // template named "Payroll" gets the import caption with "-Payroll" after it.
      if (isImport) {

        formShowParameter.setCaption(
            String.format(Locale.ROOT,
                ResManager.loadKDString("引入模板-%s", HiesEntryRes.TemplateConfPlugin_48.resId(),
                    "hrmp-hies-entry"), dynamicObject.getString("name")));

      } else {

        formShowParameter.setCaption(
            String.format(Locale.ROOT,
                ResManager.loadKDString("引出模板-%s", HiesEntryRes.TemplateConfPlugin_49.resId(),
                    "hrmp-hies-entry"), dynamicObject.getString("name")));
      }
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    String itemKey = evt.getItemKey();
    switch (itemKey) {
      case BTN_PREVIEW:
        // Validation returns every problem at once. One message is shown as an error notification;
        // several are joined by CRLF into a single dialog, and the preview is skipped.
        List<String> tplConfErrMsg = checkPreViewTpl();
        if (!CollectionUtils.isEmpty(tplConfErrMsg)) {
          if (tplConfErrMsg.size() == 1) {
            this.getView().showErrorNotification(tplConfErrMsg.get(0));
          } else if (tplConfErrMsg.size() > 1) {
            this.getView().showMessage(
                ResManager.loadKDString("预览模板失败", HiesEntryRes.TemplateConfPlugin_2.resId(),
                    "hrmp-hies-entry"), Joiner.on("\r\n").join(tplConfErrMsg), MessageTypes.Default);
          }
          return;
        }
        // Field selections are re-read from the child tab pages and the pages are rebuilt first,
        // so the preview uses the current field order.
        sortField(getView());
        // The button is disabled around the service call and re-enabled afterward. tplPreView
        // catches its own exceptions, so the re-enable is reached even when the preview fails.
        this.getView().setEnable(Boolean.FALSE, BTN_PREVIEW);
        this.getView().updateView(BTN_PREVIEW);
        tplPreView();
        this.getView().setEnable(Boolean.TRUE, BTN_PREVIEW);
        this.getView().updateView(BTN_PREVIEW);
        break;

      case BTN_CONFIGCSS:
        DynamicObject object = (DynamicObject) getModel().getValue("entity");
        // canClick returns true only when no entity is chosen, so a true result here refuses to
        // open the style dialog.
        if (canClick(itemKey, object)) {
          this.getView().showTipNotification(ResManager
              .loadKDString("请选择实体", HiesEntryRes.TemplateConfPlugin_5.resId(),
                  "hrmp-hies-entry"));
          return;
        }

        // The tab pages are brought in line with the current selections first, because the entity
        // CSS map below is read from them.
        sortField(getView());

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hies_tplfieldstyleconf");
        // The style dialog receives the current type, styles and merges, plus a JSON map built
        // from all entity tab pages. Its result returns under ACTION_CLOSECALLBACK_CONFIGCSS and
        // rebuilds the pages.
        showParameter.setCustomParam(FIELD_TEMPLATETYPE, getModel().getValue(FIELD_TEMPLATETYPE));
        showParameter.setCustomParam("fieldstyle", getModel().getValue("fieldstyle"));
        showParameter.setCustomParam("fieldmerge", getModel().getValue("fieldmerge"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("entityFieldMap", JSON.toJSONString(
            TemplateEntityFieldUtil.getEntityCssMap(getModel(),
                TemplateFormCommonUtil.getAllEntity(this.getView()))));
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_CLOSECALLBACK_CONFIGCSS));
        this.getView().showForm(showParameter);
        break;
      default:
        break;
    }
  }

  /**
   * Builds a parameter map, sends a genPreView call to the service of the app that owns the
   * selected entity, and downloads the file that comes back. It returns true only on a successful
   * result. A null result returns false without a message; an unsuccessful result or any exception
   * shows its message and returns false.
   */
  private boolean tplPreView() {
    // The whole data entity goes to the service together with the parameter map, not only the
    // header values.
    DynamicObject dataEntity = this.getModel().getDataEntity(true);
    try {
      Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
      AttachmentPanel attachmentPanel = this.getControl("attpanelapdescsheet");
      List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
      // Only the first attachment of the description-sheet panel is sent, as sheetTplUrl. With no
      // attachment the key is left out of the map.
      if (!CollectionUtils.isEmpty(attachmentData)) {
        map.put("sheetTplUrl", attachmentData.get(0).get("url"));
      }
      map.put("formId", this.getView().getFormShowParameter().getFormId());
      map.put("appId", "hrcs");
      map.put("source", "preView");

      // The current style and merge JSON are passed along so the preview reflects any unsaved
      // style configuration.
      map.put("fieldstyle", getModelVal("fieldstyle"));
      map.put("fieldmerge", getModelVal("fieldmerge"));

      // 当前编辑的实体
      final String enittyId = dataEntity.getString("entity.id");
      // Every caller runs checkPreViewTpl first, which reports a missing entity, so an entity is
      // expected to be set here.
      MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(enittyId);
      // 按实体所属应用路由到对应服务处理
      String appId = dataEntityType.getAppId();
      log.info("genPreView_appId={}", appId);
      // The entity's owning app id is mapped by MethodUtil to the app whose IEntryTemplateService
      // is invoked, so different apps can serve the preview.
      String routeAppId = MethodUtil.getRouteAppId(appId);
      Result result = (Result) DispatchServiceHelper.invokeService(
          "kd.hrmp.hies.entry.servicehelper", routeAppId,
          IEntryTemplateService.class.getSimpleName(), "genPreView", new Object[]{dataEntity, map});

      if (ObjectUtils.isEmpty(result)) {
        return false;
      } else if (!result.isSuccess()) {
        this.getView().showErrorNotification(result.getMsg());
        return false;
      }
      // On success the result data is a download URL string, which is handed to the view.
      this.getView().download((String) result.getData());
      return true;
    } catch (Exception e) {
      this.getView().showErrorNotification(e.getMessage());
      return false;
    }
  }

  /**
   * True means the action must be refused: no entity is selected and the key is one of the three
   * entity-dependent actions. For example, BTN_CONFIGCSS with a null entity gives true; any other
   * key, or any key with an entity, gives false.
   */
  private static boolean canClick(final String itemKey, final DynamicObject object) {
    return Objects.isNull(object) && (BTN_CONFIGCSS.equals(itemKey) || "configfieldcond".equals(
        itemKey) || BTN_PREVIEW.equals(itemKey));
  }

  @Override
  public void tabSelected(final TabSelectEvent tabSelectEvent) {
    // Overwrites any earlier cached tab key, so the cache always holds only the latest selection.
    String tabKey = tabSelectEvent.getTabKey();
    this.getPageCache().put(TPL_CURRENT_TAB, tabKey);
  }

  @Override
  public void afterCreateNewData(final EventObject e) {
    // Order matters here: setDefaultVisible reads the template type that setDefaultValue has just
    // written.
    this.setDefaultValue();

    this.setDefaultVisible();

    // 业务单据发起引入时字段配置页签自动展开
    String entityId = this.getView().getFormShowParameter()
        .getCustomParam(PARAM_BINDENTITYID);
    // When a bound entity id is passed, the entity is set directly and the entry-type combo is
    // filled as for a changed entity.
    if (StringUtils.isNotBlank(entityId)) {
      this.getView().setVisible(Boolean.TRUE, FIELD_CONF_PANEL);
      Container flexPanel = this.getControl(FIELD_CONF_PANEL);
      flexPanel.setCollapse(false);
      this.getModel().setValue("entity", entityId);
      updateEntryType((DynamicObject) this.getModel().getValue("entity"), true,
          true);
    }

  }

  private void setDefaultValue() {

    // Fills new-record defaults from the show parameters: type, download condition, import type,
    // title, instruction, scope and allocation policy.
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    String isImport = (String) customParams.get("isImport");
    // Only the string "0" selects export. A missing isImport parameter, or any other value, gives
    // an import template.
    if ("0".equals(isImport)) {
      this.getModel().setValue(FIELD_TEMPLATETYPE, "EXPT");
    } else {
      this.getModel().setValue(FIELD_TEMPLATETYPE, "IMPT");
    }
    // 默认启用下载条件
    this.getModel().setValue("enabledowncond", "1");
    this.getModel().setValue("importtype", "updateandnew");

    // 设置引入引出对应的标题
    if (!"0".equals(isImport)) {
      // The title follows the same rule as the type above, so a missing parameter produces the
      // import title.
      this.getView().setFormTitle(new LocaleString(ResManager
          .loadKDString("新增单据体引入模板", HiesEntryRes.TemplateConfPlugin_90.resId(),
              "hrmp-hies-entry")));
    } else {
      this.getView().setFormTitle(new LocaleString(ResManager
          .loadKDString("新增单据体引出模板", HiesEntryRes.TemplateConfPlugin_91.resId(),
              "hrmp-hies-entry")));
    }

    // The default instruction joins the first two tips with a newline. The importtype change
    // handler later writes a three-tip text for the update import types.
    StringBuilder builder = new StringBuilder(ResManager
        .loadKDString("1、请将鼠标移到标题行查看字段录入要求。",
            HiesEntryRes.TemplateConfPlugin_33.resId(),
            "hrmp-hies-entry"));
    builder.append("\n");
    builder.append(ResManager
        .loadKDString("2、带星号（*）的字段为必录字段。",
            HiesEntryRes.TemplateConfPlugin_34.resId(),
            "hrmp-hies-entry"));
    this.getModel().setValue("instruction", builder.toString());

    // New templates start with standard scope and allocation policy "0", under which the
    // apply-scope tab and its controls are hidden.
    this.getModel().setValue("tplscope", "standard");
    this.getModel().setValue("allocationpolicy", "0");

  }

  private void setDefaultVisible() {

    // Expands the basic info, advanced and field configuration panels, and hides the apply-scope
    // controls and the creation time for a new record.
    Container baseinfoPanel = this.getControl("fs_baseinfo");
    baseinfoPanel.setCollapse(false);

    Container advPanel = this.getControl("advconap6");
    advPanel.setCollapse(false);

    this.getView().setVisible(Boolean.FALSE, "flexpanelap1");

    Container flexPanel = this.getControl(FIELD_CONF_PANEL);
    flexPanel.setCollapse(false);
    this.getView().setVisible(Boolean.FALSE, "applyscope", "tabap");
    this.getView()
        .setVisible(Boolean.FALSE,
            new String[]{EnumApplyScopeType.USER.getValue(), EnumApplyScopeType.ROLE.getValue(),
                EnumApplyScopeType.ORG.getValue(), EnumApplyScopeType.USER_ORG.getValue()});
    // 隐藏创建日期
    this.getView().setVisible(Boolean.FALSE, "createtime");
    // The OK and Cancel buttons are hidden in normal editing; afterLoadData does not hide them in
    // assign mode.
    this.getView().setVisible(Boolean.FALSE, KEY_BTNOK, KEY_BTNCANCEL);

    // Reads the type just written by setDefaultValue and shows or hides the import-only controls
    // to match.
    String templateType = (String) this.getModel().getValue(FIELD_TEMPLATETYPE);
    boolean isImport = "IMPT".equals(templateType);
    this.setControlVisible(isImport);
    this.getModel().setValue("importtype", "updateandnew");
  }

  /**
   * 复制时按启用的语言为名称追加复制后缀
   */
  @Override
  public void afterCopyData(final EventObject e) {

    // Builds the copy's multilingual name, then resets the view and rebuilds the field tree and
    // tab pages in EDIT status.
    super.afterCopyData(e);
    IFormView view = getView();
    IDataModel model = getModel();

    // 查询启用的语言
    InteServiceImpl intService = new InteServiceImpl();
    // Enabled languages decide which name items are rewritten; items for other languages remain as
    // they are in the cloned value.
    List<EnabledLang> enabledLangList = intService.getEnabledLang();
    Lang lang = RequestContext.get().getLang();
    // 当前语言排在首位
    // Moves the current request language to the front. List.sort is stable, so the other languages
    // keep their order.
    enabledLangList.sort((x1, x2) -> {
      if (lang.name().equals(x2.getNumber())) {
        return 1;
      }
      if (lang.name().equals(x1.getNumber())) {
        return -1;
      }
      return 0;
    });
    // The show parameter's primary key is the record being copied, so the original name is loaded
    // from storage instead of being taken from the model.
    BillShowParameter param = (BillShowParameter) getView().getFormShowParameter();
    DynamicObject copyFrom = BusinessDataServiceHelper.loadSingle(param.getPkId(),
        "hies_entry_tpl");
    LocaleString copyResSuffix = ResManager.getLocaleString("%s-复制",
        HiesEntryRes.TemplateConfPlugin_0.resId(), "hrmp-hies-entry");
    OrmLocaleValue oriLocaleValue = (OrmLocaleValue) copyFrom.get("name");
    // Edits a serialized deep copy, so the loaded source object keeps its name while items are
    // replaced.
    OrmLocaleValue localeValue = SerializationUtils.clone(oriLocaleValue);
    for (EnabledLang enabledLang : enabledLangList) {
      String number = enabledLang.getNumber();
      String item = oriLocaleValue.getItem(number);
      // A language whose name is blank stays blank. A language with a name but no suffix text
      // keeps its name unchanged. For example, "Payroll" becomes "Payroll-复制".
      if (StringUtils.isNotBlank(item)) {
        // The copy suffix is a per-language format pattern with one %s that receives the original
        // name.
        String copyResSuffixStr = (String) copyResSuffix.get(number);
        if (StringUtils.isBlank(copyResSuffixStr)) {
          localeValue.setItem(number, item);
        } else {
          String copyName = String.format(Locale.ROOT, copyResSuffixStr, item);
          localeValue.setItem(number, copyName);
        }
      } else {
        localeValue.setItem(number, item);
      }
    }
    // The GLang item is overwritten with the value that getLocaleValue returns from the edited
    // copy, so it follows the renamed items.
    localeValue.setItem("GLang", localeValue.getLocaleValue());
    model.setValue("name", localeValue);
    this.getView().setVisible(Boolean.FALSE, new String[]{"createtime"});
    // resetView recomputes visibility and the entry-type combo before the field tree and tab pages
    // are rebuilt from all entities.
    this.resetView(model);
    TemplateEntityFieldUtil.buildAndRestoreFieldTree(view, model,
        TemplateFormCommonUtil.getAllEntity(view), OperationStatus.EDIT);
  }

  @Override
  public void afterLoadData(EventObject e) {

    super.afterLoadData(e);
    // Reads the loaded entity so the entry-type combo lists that entity's entries. With no entity
    // the combo is emptied.
    final DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
    // 加载数据时，设置单据体类型下拉框可选值
    updateEntryType(entity, false, false);
    IFormView view = getView();
    OperationStatus status = view.getFormShowParameter().getStatus();
    String btn = view.getFormShowParameter().getCustomParam("btn");
    // Assign mode only adjusts the layout and shows the scope controls when the allocation policy
    // is "1". It returns without building the field tree or tab pages.
    if ("assign".equals(btn)) {
      initAssignPage(view);

      view.setVisible("1".equals(getModel().getValue("allocationpolicy")), new String[]{
          "applyscope", "tabap"});
      return;
    }
    // Normal mode hides OK and Cancel, expands the field panel and resets the view. It then
    // rebuilds the field tree with the show parameter's status instead of forcing EDIT.
    view.setVisible(Boolean.FALSE, KEY_BTNOK, KEY_BTNCANCEL);
    Container flexPanel = this.getControl(FIELD_CONF_PANEL);
    flexPanel.setCollapse(false);
    IDataModel model = getModel();
    this.resetView(model);
    TemplateEntityFieldUtil.buildAndRestoreFieldTree(view, model,
        TemplateFormCommonUtil.getAllEntity(view), status);
  }

  @Override
  public void afterBindData(EventObject e) {

    super.afterBindData(e);
    // Preset system templates hide the modify bar, the field panels and the custom, description
    // and export template panels. Boolean.TRUE.equals treats null or any non-boolean value as not
    // preset.
    Object issyspreset = getModelVal("issyspreset");
    if (Boolean.TRUE.equals(issyspreset)) {
      this.getView().setVisible(Boolean.FALSE, "bar_modify");
      this.getView()
          .setVisible(Boolean.FALSE, new String[]{"flexpanelap5", "advconap", "advconap31"});
      this.getView()
          .setVisible(Boolean.FALSE,
              new String[]{"advconapcustomtpl", "advconapdescsheet", "advconapexptpl"});
    }
  }

  private void resetView(IDataModel model) {
    // The import type is read before the visibility changes and written back afterward, so the
    // stored choice is kept.
    String importType = (String) this.getModel().getValue("importtype");
    this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
    this.getView()
        .setVisible(Boolean.FALSE,
            new String[]{EnumApplyScopeType.USER.getValue(), EnumApplyScopeType.ROLE.getValue(),
                EnumApplyScopeType.ORG.getValue(), EnumApplyScopeType.USER_ORG.getValue()});

    // activeApplyScopeTab clears applyscope and hides the scope controls for policy "0", and shows
    // them otherwise. The next line again ties the tab's visibility to policy "1".
    this.activeApplyScopeTab();
    this.getView().setVisible("1".equals(getModel().getValue("allocationpolicy")),
        new String[]{"applyscope", "tabap"});

    String templateType = (String) model.getValue(FIELD_TEMPLATETYPE);
    boolean isImport = "IMPT".equals(templateType);
    this.setControlVisible(isImport);
    this.getModel().setValue("importtype", importType);
    // The field condition button shows only on import templates whose import type is not "update",
    // compared ignoring case.
    this.getView().setVisible(!"update".equalsIgnoreCase(importType) && isImport,
        "configfieldcond");

    // Ends by refilling the entry-type combo for the current entity without clearing the selected
    // entry type.
    DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
    updateEntryType(entity, false, false);
  }

  private void initAssignPage(IFormView view) {
    String btn = this.getView().getFormShowParameter().getCustomParam("btn");

    // In assign mode the header panels are hidden, the tab navigation is hidden, and several
    // containers are painted white through control metadata updates.
    if ("assign".equals(btn)) {
      view.setVisible(false, "baseinfoap");
      view.setVisible(false, "titleapanel");
      Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
      map.put("hideNav", true);
      Map<String, Object> scopeCssMap = Maps.newHashMapWithExpectedSize(1);
      scopeCssMap.put("bc", "white");
      this.getView().updateControlMetadata("tpltabap", map);
      this.getView().updateControlMetadata("flexpanelap3", scopeCssMap);
      this.getView().updateControlMetadata("hies_entry_tpl", scopeCssMap);
      this.getView().updateControlMetadata("tabpageap2", scopeCssMap);
    } else {
      view.setVisible(Boolean.FALSE, KEY_BTNOK, KEY_BTNCANCEL);
    }
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    // Adjusts the lookup depending on which F7 field is opening: the org field or the entity
    // field.
    final String fieldKey = beforeF7SelectEvent.getProperty().getName();
    if (StringUtils.equals(fieldKey, FIELD_ORG)) {
      ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
      // The current template type is cached before the org list opens. closedCallBack restores
      // this cached type if it changed while no entity was chosen.
      showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_CLOSECALLBACK_ORGFIELD));
      //缓存当前模版类型
      getPageCache().put(FIELD_TEMPLATETYPE, (String) getModel().getValue(FIELD_TEMPLATETYPE));
    } else if (StringUtils.equals(fieldKey, "entity")) {
      ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
      ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
      // 只查询基础单据和单据类型的实体
      QFilter modelTypeFilter = new QFilter("modeltype", "in",
          Arrays.asList("BaseFormModel", "BillFormModel"));
      // 排除模板
      QFilter isTemplateFilter = new QFilter("istemplate", "=", Boolean.FALSE);
      // 只允许启用引入的实体
      QFilter enableImportFilter = new QFilter("enableimport", "=", Boolean.TRUE);
      // Only the three filters below limit the entity list, plus the run-mode blacklist filter on
      // dentityid added next.
      QFilter[] filters = new QFilter[]{modelTypeFilter, isTemplateFilter, enableImportFilter};
      //过滤黑名单中的实体
      filters = RunModeServiceHelper.getEntityIdBlacklistFilters(filters, "dentityid");
      // The combined filter array is set on the list's filter parameter.
      listFilterParameter.setQFilters(Arrays.asList(filters));
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {

    super.beforeDoOperation(args);
    // The operation key chooses which check or preparation runs before the platform carries out
    // the operation.
    AbstractOperate op = (AbstractOperate) args.getSource();
    String operateKey = op.getOperateKey();
    switch (operateKey) {
      case DO_PREVIEW:
        // 重写预览
        args.setCancel(true);
        // The platform preview is always cancelled. The toolbar preview checks run, then
        // custom-field validation, then the plugin's own preview.
        List<String> tplConfErrMsg = checkPreViewTpl();
        if (!CollectionUtils.isEmpty(tplConfErrMsg)) {
          if (tplConfErrMsg.size() == 1) {
            this.getView().showErrorNotification(tplConfErrMsg.get(0));
          } else if (tplConfErrMsg.size() > 1) {
            this.getView().showMessage(
                ResManager.loadKDString("预览模板失败", HiesEntryRes.TemplateConfPlugin_21.resId(),
                    "hrmp-hies-entry"), Joiner.on("\r\n").join(tplConfErrMsg), MessageTypes.Default);
          }
          return;
        }

        if (checkCusField()) {
          return;
        }
        sortField(getView());
        // The preview bar item, not the toolbar button, is disabled during the call and re-enabled
        // afterward.
        this.getView().setEnable(Boolean.FALSE, BAR_PREVIEW);
        this.getView().updateView(BAR_PREVIEW);
        tplPreView();
        this.getView().setEnable(Boolean.TRUE, BAR_PREVIEW);
        this.getView().updateView(BAR_PREVIEW);
        break;
      // Modify and record navigation remove every entity tab page, so the pages are built again
      // when the next record loads.
      case "modify":
      case "next":
      case "previous":
      case "first":
      case "last":
        // 修改状态操作，需要将页签全部清除，重新加载
        this.removeAllTabpage(TemplateFormCommonUtil.getAllEntity(this.getView()));
        break;
      case "save_btnok":
        // 分配时校验使用范围
        IDataModel model2 = this.getModel();
        String allocationPolicy = (String) model2.getValue("allocationpolicy");
        // Policy "1" requires at least one non-empty scope list. The comma-joined scope types are
        // written to applyscope even when the blank result has cancelled the save.
        if ("1".equals(allocationPolicy)) {
          String applyScopeStr = this.getApplyScopeStr(model2);
          if (StringUtils.isBlank(applyScopeStr)) {
            this.getView().showErrorNotification(ResManager
                .loadKDString("模板使用范围不能为空",
                    HiesEntryRes.TemplateConfPlugin_6.resId(),
                    "hrmp-hies-entry"));
            args.setCancel(true);
          }
          model2.setValue("applyscope", applyScopeStr);
        }

        break;
      case "save":
      case "saveandnew":
        // 保存前校验
        if (this.checkTemplate()) {
          args.setCancel(true);
          return;
        }
        // The save checks run in sequence and stop at the first one that fails, so the messages of
        // later checks are not shown together with it.
        if (this.checkCusField()) {
          args.setCancel(true);
          return;
        }
        if (this.checkDefField()) {
          args.setCancel(true);
          return;
        }
        IDataModel model = this.getModel();
        String allocationPolicy2 = (String) model.getValue("allocationpolicy");
        // Same scope rule as save_btnok: a blank scope string shows an error and cancels, and the
        // string is still written to the model.
        if ("1".equals(allocationPolicy2)) {
          String applyScopeStr = this.getApplyScopeStr(model);
          if (StringUtils.isBlank(applyScopeStr)) {
            this.getView().showErrorNotification(ResManager
                .loadKDString("模板使用范围不能为空",
                    HiesEntryRes.TemplateConfPlugin_6.resId(),
                    "hrmp-hies-entry"));
            args.setCancel(true);
          }
          model.setValue("applyscope", applyScopeStr);
        }
        // 校验模板编码
        final String number = (String) model.getValue("number");
        final DynamicObject bizobject = (DynamicObject) model.getValue("entity");
        if (bizobject == null) {
          this.getView().showErrorNotification(ResManager
              .loadKDString("请选择实体", HiesEntryRes.TemplateConfPlugin_5.resId(),
                  "hrmp-hies-entry"));
          args.setCancel(true);
          return;
        }
        String mainEntityNumber = bizobject.getString("number");
        // A template number equal to the number of the selected entity is rejected.
        if (HRStringUtils.equals(number, mainEntityNumber)) {
          this.getView()
              .showTipNotification(String.format(Locale.ROOT,
                  ResManager.loadKDString("“编码” 值 “%s” 已存在，请输入其他值。",
                      HiesEntryRes.TemplateConfPlugin_12.resId(),
                      "hrmp-hies-entry"), mainEntityNumber));
          // Unlike the other checks, this one cancels without returning. The import-field check
          // below still runs and may add its own message.
          args.setCancel(true);
        }
        // 按实体收集勾选引入的字段
        Map<String, List<String>> importFieldMap = new HashMap<>(16);
        DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
        for (DynamicObject dyn : dynColl) {
          String entityNumber = dyn.getString("childentity");
          String fieldNumber = dyn.getString("fieldnumber");
          boolean isImport = dyn.getBoolean("isimport");
          if (Boolean.TRUE.equals(isImport)) {
            // getOrDefault followed by put groups field numbers by childentity. For example,
            // imported rows (A,f1), (A,f2), (B,g1) give {A:[f1,f2], B:[g1]}.
            List<String> fieldList =
                importFieldMap.getOrDefault(entityNumber, Lists.newArrayListWithExpectedSize(10));
            fieldList.add(fieldNumber);
            importFieldMap.put(entityNumber, fieldList);
          }
        }
        // 对单据体引入的字段校验
        Map<String, String> allEntity = TemplateFormCommonUtil.getAllEntity(this.getView());
        for (Map.Entry<String, String> entry : allEntity.entrySet()) {
          // Here the keys of getAllEntity have the form "tabPageKey:entityNumber". Any entity tab
          // whose number has no imported field cancels the save with one message.
          String[] split = entry.getKey().split(":");
          String entityNumber = split[1];
          List<String> fieldList = importFieldMap.get(entityNumber);
          if (CollectionUtils.isEmpty(fieldList)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("单据体至少配置一个引入字段。",
                    HiesEntryRes.TemplateConfPlugin_92.resId(),
                    "hrmp-hies-entry"));
            args.setCancel(true);
            return;
          }
        }
        // After every check passes, default-value attributes are filled and the tab pages are
        // rebuilt in the current field order before the save continues.
        this.initDefFieldVal(this.getView());
        this.sortField(this.getView());
        break;
      default:
        break;
    }
  }

  // 校验默认值为null的
  private boolean checkDefField() {
    // Scans each entity tab page that has a cached page id. It collects the default-value rows
    // that have a field number but a blank value property, reports them all in one error, and
    // returns true when any are found.
    IFormView view = this.getView();
    LinkedHashMap<String, String> allEntity = TemplateFormCommonUtil.getAllEntity(view);

    List<String> fieldNumberList = Lists.newArrayListWithCapacity(16);
    for (Map.Entry<String, String> entry : allEntity.entrySet()) {
      String key = entry.getKey();
      String[] split = key.split(":");
      String tabPageKey = split[0];
      CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(view, tabPageKey);
      // Entities without a cached tab page id have no child view to read, so they are skipped.
      if (ObjectUtils.isEmpty(customTabPageId)) {
        continue;
      }
      IFormView childView = view.getView(customTabPageId.getTabPageId());
      // 子页签表格编辑
      IDataModel model = childView.getModel();
      DynamicObjectCollection entryEntity = model.getEntryEntity("cusfieldentryentity");
      for (DynamicObject dynamicObject : entryEntity) {
        String fieldDefProp = dynamicObject.getString("deffieldvalprop");
        String fieldNumber = dynamicObject.getString("deffieldnumber");
        if (StringUtils.isBlank(fieldDefProp) && StringUtils.isNotBlank(fieldNumber)) {
          fieldNumberList.add(fieldNumber);
        }
      }
    }
    if (!CollectionUtils.isEmpty(fieldNumberList)) {
      // The numbers are joined with commas. For example, fields age and dept without values give
      // one message naming "age,dept".
      String fieldNumber = Joiner.on(",").join(fieldNumberList);
      String message = String.format(Locale.ROOT,
          ResManager.loadKDString("【%s】字段默认值不能为空", HiesEntryRes.TemplateConfPlugin_65.resId(),
              "hrmp-hies-entry"), fieldNumber);
      this.getView().showErrorNotification(message);
      return true;
    }

    return false;
  }


  private void initDefFieldVal(IFormView view) {

    // For each tree row with a default value property, copies the "val" of that field's import F7
    // format config into imptattr on the same row.
    IDataModel model = view.getModel();
    DynamicObjectCollection entryEntity = model.getEntryEntity("tpltreeentryentity");
    Iterator<DynamicObject> iterator = entryEntity.iterator();
    // i follows the iterator so that setValue targets the current row. It advances for skipped
    // rows too, which keeps it equal to the row index.
    int i = 0;
    while (iterator.hasNext()) {
      DynamicObject dynamicObject = iterator.next();
      // 字段标识
      final String fieldnumber = dynamicObject.getString("fieldnumber");
      // 关联实体
      final String entityNumber = dynamicObject.getString("childentity");
      final String defValProp = dynamicObject.getString("defvalprop");
      // 查询对应字段的综合基础资料，系统字段
      Map<String, Map<String, Object>> f7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil.getImportF7BdFormatConfig(
          entityNumber);
      // 下拉框选择赋值处理
      if (StringUtils.isNotBlank(defValProp)) {
        Map<String, Object> formatConfigI = f7BdFormatConfig.get(fieldnumber);
        if (formatConfigI != null) {
          String newVal = (String) formatConfigI.get("val");
          model.setValue("imptattr", newVal, i);
        }
      }
      i++;
    }
  }

  private void sortField(IFormView view) {
    // 获取选择字段的所属页签和选择顺序
    JSONObject fieldOrder = this.getFieldOrder(view);

    // 处理自定义字段
    TemplateEntityFieldUtil.cacheCusField(view);

    this.rebuidTplFieldPage(fieldOrder);

  }

  private boolean checkCusField() {
    // Returns true with an error at the first invalid custom field: blank code or name, a pattern
    // mismatch, or a duplicate code. Required standard fields that are neither selected nor
    // defaulted only add to a non-blocking tip, and false is returned.
    boolean isImport = "IMPT".equals(this.getModel().getValue(FIELD_TEMPLATETYPE));
    String importType = (String) this.getModel().getValue("importtype");
    // True for the import types "new" and "updateandnew". Only with these are unfilled required
    // fields reported.
    boolean newCanEdit = "new".equals(importType) || "updateandnew".equals(importType);
    JSONObject fieldOrder = this.getFieldOrder(this.getView());
    LinkedHashMap<String, String> allEntity = TemplateFormCommonUtil.getAllEntity(
        this.getView());
    Map<String, List<String>> candidateFieldsMap = new HashMap<>(allEntity.size());

    Map<String, List<String>> defFieldsMap = new HashMap<>(allEntity.size());

    // Decodes the per-tab JSON lists built by getFieldOrder: the selected fields under the tab
    // page key, and the defaulted fields under that key plus "deffieldnumber".
    for (Map.Entry<String, String> entry : allEntity.entrySet()) {
      String key = entry.getKey();
      String[] split = key.split(":");
      String tabPageKey = split[0];
      String candidateFieldsStr = fieldOrder.getString(tabPageKey);
      if (StringUtils.isNotBlank(candidateFieldsStr)) {
        List<String> candidateFields = kd.bos.dataentity.serialization.SerializationUtils.fromJsonStringToList(
            candidateFieldsStr, String.class);
        candidateFieldsMap.put(tabPageKey, candidateFields);
      }

      String defFieldsStr = fieldOrder.getString(tabPageKey + "deffieldnumber");
      if (StringUtils.isNotBlank(defFieldsStr)) {
        List<String> defFields = kd.bos.dataentity.serialization.SerializationUtils.fromJsonStringToList(
            defFieldsStr, String.class);
        defFieldsMap.put(tabPageKey, defFields);
      }
    }
    DynamicObjectCollection collection = this.getModel().getEntryEntity("tpltreeentryentity");
    List<String> toCheckField = Lists.newArrayListWithExpectedSize(16);
    for (DynamicObject dynamicObject : collection) {
      final String entityNumber = dynamicObject.getString("childentity");
      final String fieldNumber = dynamicObject.getString("fieldnumber");
      final String fieldName = dynamicObject.getString("fieldname");

      boolean isCusField = dynamicObject.getBoolean("iscusfield");
      boolean isField = dynamicObject.getBoolean("isfield");
      // 名称带*的为必录字段
      boolean isMustInputField =
          StringUtils.isNotBlank(fieldNumber) && StringUtils.isNotBlank(fieldName)
              && fieldName.contains("*");
      Long pkValue = dynamicObject.getLong("id");
      List<String> candidateFields = candidateFieldsMap.get(entityNumber);
      List<String> defFields = defFieldsMap.get(entityNumber);

      // 引入模板时，必录字段既未选中也未设置默认值，给出提示，不阻断流程
      if (isImport && !isCusField && newCanEdit && isMustInputField && !candidateFields.contains(
          fieldNumber) && !defFields.contains(fieldNumber)) {
        String notificationName = fieldName;
        if (StringUtils.isNotBlank(fieldName) && fieldName.contains("*")) {
          notificationName = notificationName.replace("*", "");
        }

        // The asterisk is stripped for display. For example, name "*Name" with code name is
        // reported as "Name(name)".
        toCheckField.add(notificationName + "(" + fieldNumber + ")");
      }

      // Only custom fields go on to the code, name, pattern and duplicate checks below.
      if (!isCusField) {
        continue;
      }
      if (StringUtils.isBlank(fieldNumber) && isField) {
        this.getView().showErrorNotification(ResManager.loadKDString("模板字段配置中字段编码不能为空",
            HiesEntryRes.TemplateConfPlugin_26.resId(), "hrmp-hies-entry"));
        return true;
      } else if (StringUtils.isBlank(fieldName) && isField) {
        this.getView().showErrorNotification(ResManager.loadKDString("模板字段配置中字段名称不能为空",
            HiesEntryRes.TemplateConfPlugin_28.resId(), "hrmp-hies-entry"));
        return true;
      }
      // The code and name must fully match the HIESConstant custom patterns. The code must match
      // even when isfield is false, provided it is not empty.
      if (HRStringUtils.isNotEmpty(fieldNumber) && !HIESConstant.CUSTOM_NUMBER_PATTERN.matcher(
          fieldNumber).matches()) {
        this.getView().showErrorNotification(String.format(Locale.ROOT,
            ResManager.loadKDString("自定义字段字段编码【%s】不合法，建议由字母开头，并与下划线、数字组合",
                HiesEntryRes.TemplateConfPlugin_70.resId(), "hrmp-hies-entry"), fieldNumber));
        return true;
      }
      if (HRStringUtils.isNotEmpty(fieldName) && !HIESConstant.CUSTOM_NAME_PATTERN.matcher(
          fieldName).matches()) {
        this.getView().showErrorNotification(String.format(Locale.ROOT,
            ResManager.loadKDString("自定义字段字段名称【%s】不合法，建议输入文本、下划线、数字组合",
                HiesEntryRes.TemplateConfPlugin_71.resId(), "hrmp-hies-entry"), fieldName));
        return true;
      }
      // Each custom row is compared with every tree row. A match counts as a duplicate only for a
      // field row with a different id, so a row never matches itself.
      Iterator<DynamicObject> otherRows = this.getModel()
          .getEntryEntity("tpltreeentryentity")
          .iterator();
      while (otherRows.hasNext()) {
        DynamicObject otherRow = otherRows.next();
        String otherNumber = otherRow.getString("fieldnumber");
        Long otherId = otherRow.getLong("id");
        if (HRStringUtils.equals(otherNumber, fieldNumber) && isField && !otherId.equals(
            pkValue)) {
          this.getView().showErrorNotification(ResManager.loadKDString("模板字段配置中字段编码已存在",
              HiesEntryRes.TemplateConfPlugin_27.resId(), "hrmp-hies-entry"));
          return true;
        }
      }
    }

    if (!CollectionUtils.isEmpty(toCheckField)) {
      String fieldNumber = Joiner.on(",").join(toCheckField);
      String message = String.format(Locale.ROOT,
          ResManager.loadKDString(
              "【%s】字段系统为必填，但未纳入到必选字段及设置默认值，则新增该实体数据时，该字段需要额外二开写逻辑，赋予值，否则数据无法入库。",
              HiesEntryRes.TemplateConfPlugin_50.resId(), "hrmp-hies-entry"), fieldNumber);
      // The tip does not block anything: the method still returns false after showing it.
      this.getView().showTipNotification(message, 3000);
    }
    return false;
  }

  private JSONObject getFieldOrder(final IFormView view) {
    // 获取选择字段的所属页签和选择顺序
    JSONObject fieldOrder = new JSONObject();
    LinkedHashMap<String, String> allEntity = TemplateFormCommonUtil.getAllEntity(view);
    for (Map.Entry<String, String> entry : allEntity.entrySet()) {
      String key = entry.getKey();
      String[] split = key.split(":");
      String tabPageKey = split[0];
      CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(view, tabPageKey);
      List<String> fieldNumberList = Lists.newArrayListWithCapacity(16);
      // 收集设置了默认值的字段
      Set<String> defFieldNumberList = Sets.newHashSetWithExpectedSize(16);
      // Tabs without a cached page id still get both keys, holding empty arrays, so readers find
      // an entry for every entity.
      if (ObjectUtils.isEmpty(customTabPageId)) {
        fieldOrder.put(tabPageKey, JSON.toJSONString(fieldNumberList));
        fieldOrder.put(tabPageKey + "deffieldnumber", JSON.toJSONString(defFieldNumberList));
        continue;
      }
      IFormView childView = view.getView(customTabPageId.getTabPageId());
      // 子页签表格编辑
      IDataModel model = childView.getModel();
      DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
      // For example, rows f1 (field), g (group), f2 (field) on tab t1 give t1 = ["f1","f2"].
      for (DynamicObject dynamicObject : entryEntity) {
        String fieldNumber = dynamicObject.getString("fieldnumber");
        boolean isField = dynamicObject.getBoolean("isfield");
        if (isField) {
          fieldNumberList.add(fieldNumber);
        }
      }
      // The preallocated set is replaced by the util's set of deffieldnumber values taken from the
      // custom field entry.
      defFieldNumberList = TemplateFormCommonUtil.getAllListIdSet(model,
          "cusfieldentryentity", "deffieldnumber");
      fieldOrder.put(tabPageKey, JSON.toJSONString(fieldNumberList));
      fieldOrder.put(tabPageKey + "deffieldnumber", JSON.toJSONString(defFieldNumberList));
    }
    return fieldOrder;
  }

  private boolean checkTemplate() {
    DynamicObject dataEntity = this.getModel().getDataEntity();
    List<String> msgList = Lists.newArrayListWithExpectedSize(4);
    String number = dataEntity.getString("number");
    String name = dataEntity.getString("name");
    // The number fails if it contains any special or Chinese character according to the
    // HIESConstant patterns. The name fails only on special characters, and empty values pass.
    if (HRStringUtils.isNotEmpty(number) && (HIESConstant.SpecCharPattern.matcher(number)
        .find() ||
        HIESConstant.CHINESE_PATTERN.matcher(number).find())) {
      msgList.add(ResManager.loadKDString("编码不合法，建议由字母开头，并与下划线、数字组合",
          HiesEntryRes.TemplateConfPlugin_62.resId(), "hrmp-hies-entry"));
    }
    if (HRStringUtils.isNotEmpty(name)
        && HIESConstant.SpecCharPattern.matcher(name).find()) {
      msgList.add(ResManager.loadKDString("名称不合法，建议输入文本、下划线、数字组合",
          HiesEntryRes.TemplateConfPlugin_63.resId(), "hrmp-hies-entry"));
    }
    // 强校验
    /*
     * 校验“编码”、“模板名称”、“实体”、“需更新记录识别字段”字段不能为空
     */
    boolean forceCheck = false;
    if (forceCheck) {
      // 引入：true, 引出:false
      boolean isImport = "IMPT".equals(this.getModel().getValue(FIELD_TEMPLATETYPE));
      if (HRStringUtils.isEmpty(number)) {
        msgList.add(ResManager
            .loadKDString("“编码”", HiesEntryRes.TemplateConfPlugin_22.resId(),
                "hrmp-hies-entry"));
        FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Error,
            FieldTip.FieldTipsTypes.notNull, "number", ResManager
            .loadKDString("值不能为空", HiesEntryRes.TemplateConfPlugin_15.resId(),
                "hrmp-hies-entry"));
        this.getView().showFieldTip(fieldTip);
      }
      if (HRStringUtils.isEmpty(name)) {
        msgList.add(ResManager
            .loadKDString("“模板名称”", HiesEntryRes.TemplateConfPlugin_23.resId(),
                "hrmp-hies-entry"));
        FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Error,
            FieldTip.FieldTipsTypes.notNull, "name", ResManager
            .loadKDString("值不能为空", HiesEntryRes.TemplateConfPlugin_15.resId(),
                "hrmp-hies-entry"));
        this.getView().showFieldTip(fieldTip);
      }
      if (ObjectUtils.isEmpty(dataEntity.get("entity"))) {
        msgList.add(ResManager
            .loadKDString("“实体”", HiesEntryRes.TemplateConfPlugin_24.resId(),
                "hrmp-hies-entry"));
        FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Error,
            FieldTip.FieldTipsTypes.notNull, "entity", ResManager
            .loadKDString("值不能为空", HiesEntryRes.TemplateConfPlugin_15.resId(),
                "hrmp-hies-entry"));
        this.getView().showFieldTip(fieldTip);
      }
      String importType = (String) this.getModel().getValue("importtype");
      boolean isNew = OprCategory.isNew(importType);
      // 引入模板且非仅新增时，需更新记录识别字段必填
      if (!isNew && isImport && ObjectUtils.isEmpty(dataEntity.get("mainentityuniqueval"))) {
        msgList.add(ResManager
            .loadKDString("“需更新记录识别字段”", HiesEntryRes.TemplateConfPlugin_25.resId(),
                "hrmp-hies-entry"));
        FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Error,
            FieldTip.FieldTipsTypes.notNull, "mainentityuniqueval",
            ResManager.loadKDString("值不能为空",
                HiesEntryRes.TemplateConfPlugin_15.resId(),
                "hrmp-hies-entry"));
        this.getView().showFieldTip(fieldTip);
      }

    }

    // Returns true when any message was collected. One message becomes a notification; several are
    // joined by CRLF under the save-failed title.
    if (!CollectionUtils.isEmpty(msgList)) {
      if (msgList.size() == 1) {
        this.getView().showErrorNotification(msgList.get(0));
        return true;
      } else if (msgList.size() > 1) {
        this.getView()
            .showMessage(ResManager
                    .loadKDString("保存失败",
                        HiesEntryRes.TemplateConfPlugin_66.resId(),
                        "hrmp-hies-entry"),
                Joiner.on("\r\n").join(msgList),
                MessageTypes.Default);
        return true;
      }
    }

    return false;
  }

  @Override
  public void propertyChanged(PropertyChangedArgs args) {

    // The shared flags are computed once from the model before dispatching on the changed
    // property, so they reflect the state after the change.
    IDataModel model = this.getModel();
    String propertyName = args.getProperty().getName();
    ChangeData[] changeSet = args.getChangeSet();
    String value = (String) model.getValue(FIELD_TEMPLATETYPE);
    boolean isImport = "IMPT".equalsIgnoreCase(value);
    String downloadCond = (String) model.getValue("enabledowncond");
    boolean isDownloadCond = "1".equals(downloadCond);
    // 是否启用识别字段
    boolean isOpen = TemplateEntityFieldUtil.mustInputIsOpen(model);
    // 识别字段可编辑
    boolean canEdit = TemplateEntityFieldUtil.mustInputCanEdit(model);
    // 基础字段可编辑
    boolean baseCanEdit = TemplateEntityFieldUtil.baseCanEdit(model);
    String uniqueval = (String) model.getValue("mainentityuniqueval");
    // A snapshot of all entity tabs is taken before any case adds or removes pages. The template
    // type and importtype cases iterate over this snapshot.
    LinkedHashMap<String, String> allEntity =
        TemplateFormCommonUtil.getAllEntity(this.getView());
    final DynamicObject bizobject = (DynamicObject) model.getValue("entity");
    String mainEntityNumber = "";
    if (Objects.nonNull(bizobject)) {
      mainEntityNumber = bizobject.getString("number");
    }
    // 切换实体创建默认页签
    switch (propertyName) {
      // Handles three transitions: from none to a value, from a value to none (its tabs removed),
      // and from one value to another (the old tabs and the other pages removed). In each case
      // styles are cleared and the combo is rebuilt.
      case "entity":
        this.getView().setVisible(Boolean.TRUE, FIELD_CONF_PANEL);
        Container flexPanel = this.getControl(FIELD_CONF_PANEL);
        flexPanel.setCollapse(false);
        DynamicObject oldMainValue = (DynamicObject) changeSet[0].getOldValue();
        DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
        if (Objects.isNull(oldMainValue) && Objects.nonNull(newValue)) {
          // 第一次选择主实体
          String newNumber = newValue.getString("number");
          this.getModel().setValue("entity", newNumber);
        } else if (Objects.isNull(newValue) && Objects.nonNull(oldMainValue)) {
          // 第一次选择主实体后又清空主实体
          String oldId = oldMainValue.getString("id");
          this.getModel().setValue("entity", "");
          TemplateFormCommonUtil.removeTabPageAndEntry(this.getView(), oldId);
        } else if (Objects.nonNull(oldMainValue) && Objects.nonNull(newValue)) {
          // 切换实体
          String newNumber = newValue.getString("number");
          String oldId = oldMainValue.getString("id");
          // 清空
          TemplateFormCommonUtil.removeTabPageAndEntry(this.getView(), oldId);
          TemplateFormCommonUtil.removeAllTabPageExEntity(this.getView());
          this.getModel().setValue("entity", newNumber);
        }

        // 样式清空
        this.getModel().setValue("fieldstyle", "");
        this.getModel().setValue("fieldmerge", "");
        // A null new value empties the entry-type combo. Otherwise the combo is rebuilt and the
        // current entry type is cleared.
        updateEntryType(newValue, true, true);
        break;
      case "entrytype":
        // Needs a selected entity and a non-null new entry type. Clearing the entry type changes
        // nothing else.
        if (Objects.isNull(bizobject)) {
          return;
        }
        final String oldEntryType = (String) changeSet[0].getOldValue();
        final String newId = bizobject.getString("id");
        String newEntryType = (String) changeSet[0].getNewValue();
        if (Objects.isNull(newEntryType)) {
          return;
        }
        final String newName = bizobject.getString("name");
        final String newNumber = bizobject.getString("number");
        if (Objects.isNull(oldEntryType)) {
          // 新实体，创建对应的页签和实体
          TemplateFormCommonUtil
              .addTabPage(this.getView(), new CustomTabPage(newNumber, newName), newNumber, isImport,
                  isDownloadCond, isOpen, Boolean.TRUE, canEdit, baseCanEdit, uniqueval, null,
                  OperationStatus.EDIT);
          TemplateEntityFieldUtil.newInstance().addTreeEntryRow(
              new EntityFieldContext(this.getModel(), this.getView(), newNumber,
                  "tpltreeentryentity", isImport, isOpen, canEdit, baseCanEdit, uniqueval, null));
        } else {
          // 实体切换，清空已选择字段并切换新的实体字段
          TemplateFormCommonUtil.removeTabPageAndEntry(this.getView(), newId);
          // After the old pages are removed, the tree rows are re-added for the entity id and
          // every page is rebuilt. The entity's tab is then activated.
          TemplateEntityFieldUtil.newInstance().addTreeEntryRow(
              new EntityFieldContext(this.getModel(), this.getView(), newId,
                  "tpltreeentryentity", isImport, isOpen, canEdit, baseCanEdit, uniqueval, null));
          TemplateEntityFieldUtil.rebuildEntryEntityAndInit(this.getView(), model, isImport,
              isDownloadCond, isOpen, Boolean.FALSE, canEdit, baseCanEdit,
              TemplateFormCommonUtil.getAllEntity(this.getView()), OperationStatus.EDIT, null,
              new HashMap<>(16));
          TemplateFormCommonUtil.activeTabPage(this.getView(), newId);
        }
        // 清空页面字段值
        this.setNullValue(true);
        break;
      case FIELD_TEMPLATETYPE:
        // 切换引入引出，填页签、删实体、清值
        DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");

        // Only the exact value "IMPT" makes the new type an import. With no entity selected
        // nothing is rebuilt and the import-only controls keep their state.
        boolean newIsImport = "IMPT"
            .equals(args.getChangeSet()[0].getNewValue());
        if (Objects.nonNull(mainDyObj)) {
          model.beginInit();
          // The tree rows are deleted between beginInit and endInit, and then every tab page in
          // the snapshot is rebuilt for the new type with an empty unique value.
          model.deleteEntryData("tpltreeentryentity");
          model.endInit();
          this.removeAllTabpage(allEntity);
          for (Map.Entry<String, String> entityEntry : allEntity.entrySet()) {
            String[] split = entityEntry.getKey().split(":");
            String entityId = split[0];
            String entityNumber = split[1];
            String entityName = entityEntry.getValue();
            TemplateFormCommonUtil
                .addTabPage(this.getView(), new CustomTabPage(entityId, entityName), entityNumber,
                    newIsImport, isDownloadCond, isOpen,
                    Boolean.TRUE, canEdit, baseCanEdit, "", null, OperationStatus.EDIT);
            TemplateEntityFieldUtil.newInstance().addTreeEntryRow(
                new EntityFieldContext(model, this.getView(), entityNumber,
                    "tpltreeentryentity", isImport, isOpen, canEdit, baseCanEdit, "", null));
          }
          // 清空页面字段值
          this.setNullValue(newIsImport);
          // 设置控件可见性
          this.setControlVisible(newIsImport);
        }
        break;
      case "allocationpolicy":
        // Shows or hides the scope controls, and clears applyscope when the policy is "0".
        this.activeApplyScopeTab();
        break;
      case "enabledowncond":
        break;
      case "importtype":
        // 切换更新方式，刷新使用说明和页签
        String newImportType = (String) args.getChangeSet()[0].getNewValue();
        // 更新方式不是仅新增:new、新增和更新:updateandnew时可编辑
        boolean newCanEdit = !"new".equals(newImportType)
            && !"updateandnew".equals(newImportType);
        this.getView().setVisible(!"update".equalsIgnoreCase(newImportType) && isImport,
            "configfieldcond");
        // 导入使用说明
        final String tip1 = ResManager.loadKDString("1、请将鼠标移到标题行查看字段录入要求。",
            HiesEntryRes.TemplateConfPlugin_33.resId(),
            "hrmp-hies-entry");
        final String tip2 = ResManager.loadKDString("2、带星号（*）的字段为必录字段。",
            HiesEntryRes.TemplateConfPlugin_34.resId(),
            "hrmp-hies-entry");
        final String tip3 = ResManager.loadKDString("3、如需更新已有数据，请先按引入模板引出该数据，修改后再次引入。",
            HiesEntryRes.TemplateConfPlugin_35.resId(),
            "hrmp-hies-entry");

        // The types "update" and "updateandnew" add the third tip about exporting and then
        // re-importing. Any other type keeps the two-tip text.
        if ("update".equals(newImportType) || "updateandnew".equals(newImportType)) {
          StringBuilder builder = new StringBuilder(tip1);
          builder.append("\n");
          builder.append(tip2);
          builder.append("\n");
          builder.append(tip3);
          this.getModel().setValue("instruction", builder.toString());
        } else {
          StringBuilder builder = new StringBuilder(tip1);
          builder.append("\n");
          builder.append(tip2);
          this.getModel().setValue("instruction", builder.toString());
        }
        // 刷新各实体页签
        if (Objects.isNull(bizobject)) {
          return;
        }
        for (Map.Entry<String, String> entityEntry : allEntity.entrySet()) {
          String[] split = entityEntry.getKey().split(":");
          String entityId = split[0];
          String mustInputField = TemplateFormCommonUtil.getEntityMustInputField(model, entityId);
          String metaMustInputField = TemplateFormCommonUtil.getEntityMetaMustInputField(model, entityId);
          // 第一次按元数据必录字段刷新
          TemplateFormCommonUtil.refreshTabPage(this.getView(), entityId,
              metaMustInputField, "", newCanEdit);
          // 第二次按视图的必录字段刷新
          TemplateFormCommonUtil.refreshTabPage(this.getView(), entityId,
              mustInputField, "", Boolean.FALSE);
        }
        TemplateFormCommonUtil.activeMainEntityTabPage(this.getView());
        break;
      case "mainentityuniqueval":
        // 识别字段切换，计算取消的识别字段并刷新主实体树和页签
        String oldUnique = (String) changeSet[0].getOldValue();
        String newUnique = (String) changeSet[0].getNewValue();
        List<String> cancelUnique = new ArrayList<>(16);
        // For example, old "a,b,c" and new "b" give cancelUnique [a,c] and "a,c". A blank old
        // value gives an empty string.
        if (StringUtils.isNotBlank(oldUnique)) {
          // 需剔除新值，交集部分
          List<String> oldUniqueList = Splitter.on(",").omitEmptyStrings().trimResults().splitToStream(oldUnique)
            .collect(Collectors.toList());
          if (StringUtils.isNotBlank(newUnique)) {
            List<String> newUniqueList = Splitter.on(",").omitEmptyStrings().trimResults()
              .splitToStream(newUnique).collect(Collectors.toList());
            oldUniqueList.removeAll(newUniqueList);
          }
          cancelUnique = oldUniqueList;
        }
        String cancelUniqueVal = Joiner.on(",").join(cancelUnique);
        // Only the main entity's tree and tab are refreshed, looked up by the main entity number,
        // which is empty when no entity is set.
        String mustInputField = TemplateFormCommonUtil.getEntityMustInputField(model, mainEntityNumber);
        // 刷新主实体树
        TemplateFormCommonUtil.refreshTree(this.getView(), mainEntityNumber, mustInputField, cancelUniqueVal);
        // 刷新主实体页签
        TemplateFormCommonUtil.refreshTabPage(this.getView(), mainEntityNumber,mustInputField, cancelUniqueVal, Boolean.FALSE);
        TemplateFormCommonUtil.activeMainEntityTabPage(this.getView());
        break;
      case "applyscope":
        break;
      default:
        break;
    }
  }

  /**
   * 设置单据体类型下拉框可选值
   *
   * @param entityDyn 实体动态对象
   */
  private void updateEntryType(DynamicObject entityDyn, boolean isInit,
      boolean isChangeEntity) {
    // 实体为空时清空单据体类型
    if (Objects.isNull(entityDyn)) {
      this.getModel().setValue("entrytype", null);
      ComboEdit comboEdit = this.getControl("entrytype");
      comboEdit.setComboItems(new ArrayList<>(0));
      return;
    }
    // Entity metadata comes from the cache by number. getAllEntities includes the main entity, so
    // a size of 1 means there is no entry to offer.
    String newNumber = entityDyn.getString("number");
    MainEntityType newMainType = EntityMetadataCache.getDataEntityType(newNumber);
    String mainEntityNumber = newMainType.getName();
    Set<Map.Entry<String, EntityType>> entries = newMainType.getAllEntities().entrySet();
    if (isChangeEntity) {
      // 切换实体时先清空单据体类型，只有主实体时不再构建
      this.getModel().setValue("entrytype", null);
      ComboEdit comboEdit = this.getControl("entrytype");
      comboEdit.setComboItems(new ArrayList<>(0));
      // This early return only applies when the entity changes. On load the loop runs and simply
      // finds nothing to add.
      if (entries.size() == 1) {
        return;
      }
    }

    // 构建单据体下拉项
    List<ComboItem> comboItems = new ArrayList<>(4);
    for (Map.Entry<String, EntityType> entry : entries) {
      EntityType entityType = entry.getValue();
      String tableName = entityType.getAlias();
      // Only plain entries with a table alias qualify. Sub-entries, tree entries, tree sub-entries
      // and the main entity itself are skipped.
      if (StringUtils.isBlank(tableName)
          || entityType instanceof SubEntryType
          || entityType instanceof TreeEntryType
          || entityType instanceof TreeSubEntryType) {
        continue;
      }
      String entryNumber = entityType.getName();
      if (mainEntityNumber.equals(entryNumber)) {
        continue;
      }
      ComboItem newItem = new ComboItem();
      // The caption is number_displayName; for example, entry "items" with display name Items
      // shows as "items_Items". The stored value is the bare number.
      newItem.setCaption(new LocaleString(entryNumber.concat("_").concat(entityType.getDisplayName().toString())));
      newItem.setValue(entryNumber);
      comboItems.add(newItem);
    }
    ComboEdit comboEdit = this.getControl("entrytype");
    comboEdit.setComboItems(comboItems);
    // When not initializing, the current entrytype value is written back after the items are
    // replaced.
    if (!isInit) {
      this.getModel().setValue("entrytype", getModel().getValue("entrytype"));
    }
  }

  private void removeAllTabpage(Map<String, String> allEntity) {
    // Removes each entity's tab page, using the part of the key before the colon as its id.
    for (Map.Entry<String, String> entityEntry : allEntity.entrySet()) {
      String[] split = entityEntry.getKey().split(":");
      String entityId = split[0];
      TemplateFormCommonUtil.removeTabPage(this.getView(), entityId);
    }
  }

  private void setNullValue(boolean isImport) {
    // Clears the unique-value, merge and style fields between beginInit and endInit, then
    // refreshes those three controls explicitly. Import templates also reset importtype to
    // "updateandnew".
    this.getModel().beginInit();
    this.setModelNullVal("mainentityuniqueval");
    this.setModelNullVal("fieldmerge");
    this.setModelNullVal("fieldstyle");
    if (isImport) {
      this.getModel().setValue("importtype", "updateandnew");
    }
    this.getModel().endInit();
    this.getView().updateView("mainentityuniqueval");
    this.getView().updateView("fieldmerge");
    this.getView().updateView("fieldstyle");
  }

  /**
   * 设置控件可见性
   */
  private void setControlVisible(boolean newIsImport) {

    // Passes the same flag to changeVisible.
    if (newIsImport) {
      this.changeVisible(true);
    } else {
      this.changeVisible(false);
    }
  }

  private void changeVisible(boolean newIsImport) {

    // Renames the isimport column of the tree as either the import question or the export
    // question. The import-only panels, fields and columns are shown only for import templates.
    EntryGrid grid = this.getControl("tpltreeentryentity");
    grid.setColumnProperty("isimport", "header",
        new LocaleString(newIsImport ? this.getResIfImportTip() : this.getResIfExportTip()));
    this.getView()
        .setVisible(newIsImport,
            new String[]{"advconapcustomtpl", "advconapexptpl", "advconapdescsheet", "importtype",
                "enabledowncond", "mainentityuniqueval", "instruction", "configfieldcond",
                "ismustinput", "isdownloadcond", "iscondgetdata", "entitydescription",
                "displayname", "fieldimportdesc", "imptattr"});
  }

  private void activeApplyScopeTab() {
    // Policy "0" clears applyscope and hides the scope tab and its four controls. Any other value,
    // including null, shows them.
    String allocationPolicy = (String) getModel().getValue("allocationpolicy");
    if ("0".equals(allocationPolicy)) {
      this.getModel().setValue("applyscope", null);
      this.getView().setVisible(false, "applyscope", "tabap");
      this.getView()
          .setVisible(Boolean.FALSE, new String[]{EnumApplyScopeType.USER.getValue(),
              EnumApplyScopeType.ROLE.getValue(), EnumApplyScopeType.ORG.getValue(),
              EnumApplyScopeType.USER_ORG.getValue()});
    } else {
      this.getView().setVisible(true, "applyscope", "tabap");
      this.getView()
          .setVisible(Boolean.TRUE, new String[]{EnumApplyScopeType.USER.getValue(),
              EnumApplyScopeType.ROLE.getValue(), EnumApplyScopeType.ORG.getValue(),
              EnumApplyScopeType.USER_ORG.getValue()});

    }
    // Then activates the tab for the first listed scope. For example, applyscope "X,Y" activates
    // the tab mapped from X; under policy "0" the value was just cleared, so no tab is activated.
    String applyScope = (String) getModel().getValue("applyscope");
    if (StringUtils.isNotBlank(applyScope)) {
      String[] split = StringUtils.split(applyScope, ",");
      List<String> scopes = Arrays.asList(split);
      if (!CollectionUtils.isEmpty(scopes)) {
        Tab tab = this.getControl("tabap");
        tab.activeTab(EnumApplyScopeType.getApplyScopeValue(scopes.get(0)));
      }
    }
  }

  private String getApplyScopeStr(IDataModel model) {
    // Adds the scope type of each non-empty list in a fixed order: user, org, role, org-role. With
    // all lists empty it returns an empty string, which the save checks treat as a missing scope.
    List<String> scopes = Lists.newArrayListWithCapacity(4);
    if (!CollectionUtils.isEmpty(model.getEntryEntity("userlist"))) {
      scopes.add(EnumApplyScopeType.getApplyScopeType("userlist"));
    }
    if (!CollectionUtils.isEmpty(model.getEntryEntity("orglist"))) {
      scopes.add(EnumApplyScopeType.getApplyScopeType("orglist"));
    }
    if (!CollectionUtils.isEmpty(model.getEntryEntity("rolelist"))) {
      scopes.add(EnumApplyScopeType.getApplyScopeType("rolelist"));
    }
    if (!CollectionUtils.isEmpty(model.getEntryEntity("orgrolelist"))) {
      scopes.add(EnumApplyScopeType.getApplyScopeType("orgrolelist"));
    }
    return String.join(",", scopes);
  }

  @Override
  public void click(final EventObject evt) {
    switch (((Control) evt.getSource()).getKey()) {

      case "plugin":
        this.showPlugin();
        break;
      // Downloading the system template runs the preview checks and the same preview call, but no
      // button is disabled while it runs.
      case LABEL_DOWNTPL:
        List<String> tplConfErrMsg = checkPreViewTpl();
        if (!CollectionUtils.isEmpty(tplConfErrMsg)) {
          if (tplConfErrMsg.size() == 1) {
            this.getView().showErrorNotification(tplConfErrMsg.get(0));
          } else if (tplConfErrMsg.size() > 1) {
            this.getView().showMessage(
                ResManager.loadKDString("下载系统模板失败", HiesEntryRes.TemplateConfPlugin_67.resId(),
                    "hrmp-hies-entry"), Joiner.on("\r\n").join(tplConfErrMsg), MessageTypes.Default);
          }
          return;
        }
        sortField(getView());
        tplPreView();
        break;
      case LABEL_MANUALLY:
        // Opens the example-row tips form modally, with no callback.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(
            ResManager.loadKDString("查看数据引入行示例", HiesEntryRes.TemplateConfPlugin_45.resId(),
                "hrmp-hies-entry"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("hies_tpltips");
        this.getView().showForm(parameter);
        break;
      default:
        break;
    }
  }

  private List<String> checkPreViewTpl() {

    // Collects at most two messages: one for a missing entity, and one when the number is empty or
    // the name has neither a current-language value nor a GLang value.
    List<String> tplConfErrMsg = new ArrayList<>(4);
    DynamicObject mainEntity = (DynamicObject) this.getModel().getValue("entity");
    if (Objects.isNull(mainEntity)) {
      tplConfErrMsg.add(ResManager
          .loadKDString("请选择实体", HiesEntryRes.TemplateConfPlugin_5.resId(),
              "hrmp-hies-entry"));
    }
    OrmLocaleValue langName = (OrmLocaleValue) this.getModelVal("name");
    if ((ObjectUtils.isEmpty(langName.getLocaleValue())
        && ObjectUtils.isEmpty(langName.get("GLang")))
        || ObjectUtils.isEmpty(this.getModelVal("number"))) {
      tplConfErrMsg.add(
          ResManager.loadKDString("请填写完整编码和名称",
              HiesEntryRes.TemplateConfPlugin_32.resId(),
              "hrmp-hies-entry"));
    }
    return tplConfErrMsg;
  }

  @Override
  public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {

    final FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
    switch (formOperate.getOperateKey()) {
      case "save_btnok":
        // Closes the dialog after a save_btnok operation; a plain save leaves the form open.
        this.getView().close();
        break;
      case "save":
      default:
        break;
    }
  }

  private void showPlugin() {

    // Parses the stored plugin JSON into a list of maps, left empty when unset. It then opens the
    // plugin dialog with that list and this form's id.
    final Object value = this.getModel().getValue("plugin");
    List<?> plugins = new ArrayList<>();
    if (!ObjectUtils.isEmpty(value)) {
      plugins = kd.bos.dataentity.serialization.SerializationUtils.fromJsonStringToList(
          value.toString(), Map.class);
    }

    final String formId = this.getView().getFormShowParameter().getFormId();
    FormShowParameter formShowParameter = this.buildShowParams(formId, plugins,
        new CloseCallBack(this, ACTION_SELECT_SERVICE_PLUGINS));

    this.getView().showForm(formShowParameter);
  }

  private FormShowParameter buildShowParams(final String formId, final List<?> plugins,
      final CloseCallBack callback) {

    // Builds the modal hies_plugins dialog; its return value comes back to closedCallBack through
    // the given callback.
    FormShowParameter showParam = new FormShowParameter();
    showParam.setFormId("hies_plugins");
    showParam.getOpenStyle().setShowType(ShowType.Modal);
    showParam.setCustomParam("value", plugins);
    showParam.setCustomParam("formId", formId);
    showParam.setCloseCallBack(callback);

    return showParam;
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {

    Object returnData = evt.getReturnData();
    // A dialog closed without return data changes nothing, whichever action it was.
    if (returnData == null) {
      return;
    }
    log.info("TemplateConfPlugin closedCallBack：returnData：{}", returnData);
    String actionId = evt.getActionId();
    if (ACTION_SELECT_SERVICE_PLUGINS.equalsIgnoreCase(actionId)) {
      Map<String, Object> value = (Map<String, Object>) returnData;
      if (value.get("value") != null && value.get("value") instanceof List) {
        List<Map<String, Object>> plugins = (List<Map<String, Object>>) value.get("value");
        String pluginString = "";
        // An empty returned list is stored as an empty string, not "[]".
        if (!plugins.isEmpty()) {
          pluginString = kd.bos.dataentity.serialization.SerializationUtils.toJsonString(plugins);
        }
        this.getModel().setValue("plugin", pluginString);
      }
    } else if (ACTION_CLOSECALLBACK_CONFIGCSS.equalsIgnoreCase(actionId)) {
      // 样式配置
      this.getModel().setValue("fieldstyle",
          ((JSONObject) returnData).getJSONObject("fieldstyle").toJSONString());
      // The return data must contain both style objects. The pages are then rebuilt from the
      // fieldorder it also carries.
      this.getModel().setValue("fieldmerge",
          ((JSONObject) returnData).getJSONObject("fieldmerge").toJSONString());
      rebuidTplField(returnData);
    } else if (ACTION_CLOSECALLBACK_ORGFIELD.equalsIgnoreCase(actionId)) {
      ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
      // Only the first selected row is used as the org value.
      ListSelectedRow listSelectedRow = selectedRows.get(0);
      Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
      this.getModel().setValue(FIELD_ORG, primaryKeyValue);
      // 未选择实体时移除页签
      Object value = this.getModel().getValue("entity");
      if (Objects.isNull(value)) {
        // With no entity selected, all tab pages are removed, and the template type cached in
        // beforeF7Select is written back if it differs.
        TemplateFormCommonUtil.removeAllTabPage(this.getView());
        String tplType = (String) this.getModel().getValue(FIELD_TEMPLATETYPE);
        String cacheTplType = getPageCache().get(FIELD_TEMPLATETYPE);
        if (!StringUtils.equals(tplType, cacheTplType)) {
          this.getModel().setValue(FIELD_TEMPLATETYPE, cacheTplType);
        }
      }
    }
  }

  private void rebuidTplField(Object returnData) {

    // Rebuilds the tab pages from the style dialog's fieldorder and each entity's unique-value
    // settings. It does nothing when no entity is selected.
    IDataModel model = this.getModel();
    IFormView view = this.getView();
    String templateType = (String) model.getValue(FIELD_TEMPLATETYPE);
    String downloadCond = (String) model.getValue("enabledowncond");
    boolean isImport = "IMPT".equals(templateType);
    boolean isDownloadCond = "1".equals(downloadCond);
    // 是否启用识别字段
    boolean isOpen = TemplateEntityFieldUtil.mustInputIsOpen(this.getModel());
    // 识别字段可编辑
    boolean canEdit = TemplateEntityFieldUtil.mustInputCanEdit(this.getModel());
    // 基础字段可编辑
    boolean baseCanEdit = TemplateEntityFieldUtil.baseCanEdit(this.getModel());
    final DynamicObject bizobject = (DynamicObject) this.getModel().getValue("entity");
    if (Objects.nonNull(bizobject)) {

      Map<String, Map<String, Object>> importTypeUniqueMap = TemplateFormCommonUtil.getAllEntityUnique(
          model);
      for (Map.Entry<String, Map<String, Object>> entityEntry : importTypeUniqueMap.entrySet()) {
        String entityNumber = entityEntry.getKey();
        Map<String, Object> uniqueDataMap = entityEntry.getValue();
        String uniqueVal = (String) uniqueDataMap.get("uniqueVal");
        uniqueDataMap.put("uniqueVal", uniqueVal);
      }
      JSONObject fieldOrder = ((JSONObject) returnData).getJSONObject("fieldorder");
      log.info("fieldOrder={}", fieldOrder);
      // Pages are removed through removeAllTabPageExEntity before the full rebuild, with the
      // template flags taken from the current model.
      TemplateFormCommonUtil.removeAllTabPageExEntity(this.getView());
      TemplateEntityFieldUtil.rebuildEntryEntityAndInit(view, model, isImport, isDownloadCond,
          isOpen, Boolean.FALSE, canEdit,
          baseCanEdit, TemplateFormCommonUtil.getAllEntity(view), OperationStatus.EDIT, fieldOrder,
          importTypeUniqueMap);
    }
  }

  private void rebuidTplFieldPage(JSONObject fieldOrder) {

    // Takes the same inputs as rebuidTplField, but uses the order captured by getFieldOrder and
    // the page-rebuild variant, without removing any tabs first.
    IDataModel model = this.getModel();
    IFormView view = this.getView();
    String templateType = (String) model.getValue(FIELD_TEMPLATETYPE);
    String downloadCond = (String) model.getValue("enabledowncond");
    boolean isImport = "IMPT".equals(templateType);
    boolean isDownloadCond = "1".equals(downloadCond);
    // 是否启用识别字段
    boolean isOpen = TemplateEntityFieldUtil.mustInputIsOpen(this.getModel());
    // 识别字段可编辑
    boolean canEdit = TemplateEntityFieldUtil.mustInputCanEdit(this.getModel());
    // 基础字段可编辑
    boolean baseCanEdit = TemplateEntityFieldUtil.baseCanEdit(this.getModel());
    final DynamicObject bizobject = (DynamicObject) this.getModel().getValue("entity");
    if (Objects.nonNull(bizobject)) {
      Map<String, Map<String, Object>> importTypeUniqueMap = TemplateFormCommonUtil.getAllEntityUnique(
          model);
      for (Map.Entry<String, Map<String, Object>> entityEntry : importTypeUniqueMap.entrySet()) {
        String entityNumber = entityEntry.getKey();
        Map<String, Object> uniqueDataMap = entityEntry.getValue();
        String uniqueVal = (String) uniqueDataMap.get("uniqueVal");
        uniqueDataMap.put("uniqueVal", uniqueVal);
      }
      TemplateEntityFieldUtil.rebuildEntryEntityAndInitPage(view, model, isImport, isDownloadCond,
          isOpen, Boolean.FALSE, canEdit, baseCanEdit,
          TemplateFormCommonUtil.getAllEntity(view), OperationStatus.EDIT, fieldOrder,
          importTypeUniqueMap);
    }
  }


  private void setDefaultOrg() {

    // Sets the org field to the org id of the current request context.
    this.getModel().setValue(FIELD_ORG, RequestContext.get().getOrgId());
  }

  /**
   * Header text of the isimport column for import templates.
   */
  private String getResIfImportTip() {
    return ResManager.loadKDString("是否引入", HiesEntryRes.TemplateConfPlugin_68.resId(),
        "hrmp-hies-entry");
  }

  /**
   * Header text of the isimport column for export templates.
   */
  private String getResIfExportTip() {
    return ResManager.loadKDString("是否引出", HiesEntryRes.TemplateConfPlugin_69.resId(),
        "hrmp-hies-entry");
  }

}
