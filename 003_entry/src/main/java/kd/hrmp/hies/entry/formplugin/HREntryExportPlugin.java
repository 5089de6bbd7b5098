/*
 * Handles three toolbar items on a business form's entry: export the rows in the grid's own
 * layout, download an import template for that layout, and export through a saved entry import
 * template. The first two share exportCurrent, which builds an EntryExportContext and fires the
 * user plugins' afterInitContext event. It then feeds captions and context to
 * EntryExcelCurrentTplGenerator. The third opens the template-select modal, and its closed
 * callback passes the chosen id to exportByTemplate, which drives EntryExcelCfgTplGenerator in
 * three steps. Exceptions from every path end as an error notification carrying the exception
 * message.
 */
package kd.hrmp.hies.entry.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.business.template.EntryExcelCfgTplGenerator;
import kd.hrmp.hies.entry.business.template.EntryExcelCurrentTplGenerator;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginEngine;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginUtil;
import kd.hrmp.hies.entry.common.util.EntryExportUtil;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 分录引出：业务表单分录工具栏上的引出当前分录、下载分录引入模板、按引入模板引出。
 * 表单参数 entryKey 指定分录（未指定时取第一个分录），exportPlugin 指定引出插件类名（逗号分隔）
 */
public class HREntryExportPlugin extends AbstractFormPlugin implements ItemClickListener {

    public static final String ITEM_EXPORT = "hies_entryexport";
    public static final String ITEM_DOWNTPL = "hies_entrydowntpl";
    public static final String ITEM_EXPORT_BYTPL = "hies_entryexportbytpl";
    public static final String FORM_TPL_SELECT = "hies_entrytplexptselect";
    /**
     * Same string as the form id; closedCallBack matches on this action id to recognise the select
     * page closing.
     */
    public static final String ACTION_TPL_SELECT = "hies_entrytplexptselect";
    /**
     * Item clicks are registered on both toolbars, so the items respond on whichever of them
     * carries them.
     */
    public static final String[] TOOLBARS = {"tbmain", "advcontoolbarap"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARS);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        try {
            // Any other item key falls through and does nothing.
            if (ITEM_EXPORT.equals(itemKey)) {
                exportCurrent(false);
            } else if (ITEM_DOWNTPL.equals(itemKey)) {
                exportCurrent(true);
            } else if (ITEM_EXPORT_BYTPL.equals(itemKey)) {
                showTemplateSelect();
            }
        } catch (Exception ex) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("引出失败：%s", HiesEntryRes.HREntryExportPlugin_4.resId(), "hrmp-hies-entry"), ex.getMessage()));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Ignores other callbacks and a select page closed without returning a template.
        if (!ACTION_TPL_SELECT.equals(evt.getActionId()) || evt.getReturnData() == null) {
            return;
        }
        try {
            exportByTemplate(evt.getReturnData());
        } catch (Exception ex) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("引出失败：%s", HiesEntryRes.HREntryExportPlugin_4.resId(), "hrmp-hies-entry"), ex.getMessage()));
        }
    }

    /**
     * 引出当前分录的行（有选中行时只引出选中行），或只下载分录的引入模板
     */
    private void exportCurrent(boolean onlyTemplate) throws Exception {
        IFormView view = this.getView();
        String entryKey = getEntryKey();
        // tplType "current" marks an export in the grid's own column layout, as opposed to
        // "config" for a saved template.
        EntryExportContext context = buildContext(entryKey, "current");
        // Plugins are created from the exportPlugin page param before afterInitContext fires on
        // the context. Captions are read after that, using the context's default base-data format
        // and F7 format settings.
        List<?> plugins = UserEntryExportPluginUtil.getHREntryExportPlugin((String) context.getPageParams().get("exportPlugin"), null, context);
        UserEntryExportPluginEngine.fireUserPluginEvent(context, "afterInitContext", new AfterInitContextArgs(context));
        List<KeyValue> captions = ExportEntryDataHelper.getEntryFieldCaptions(view, entryKey, context.getDefaultBaseinfoformat(), context.getF7formatCfg());
        String formName = view.getModel().getDataEntityType().getDisplayName().getLocaleValue();
        String entryName = getEntryType(entryKey).getDisplayName().getLocaleValue();
        String fileName = EntryExportUtil.getExptFileName("current", formName, entryName, null, null, onlyTemplate);
        // 表头占第0到4行，校验从第4行、数据从第5行开始
        EntryExcelCurrentTplGenerator generator = new EntryExcelCurrentTplGenerator(HIESUtil.getLegalSheetName(entryName, null).replace("-", ""),
                captions, 4, true, context.getEntityId(), fileName, view);
        generator.setEntryKey(entryKey);
        // The generator reads the source (export), the page's extParam and the user plugin
        // instances from this map.
        Map<String, Object> mapParam = new HashMap<>(4);
        mapParam.put("source", OprType.EXPORT.getValue());
        mapParam.put("extParam", context.getExtOption().get("extParam"));
        mapParam.put("userPlugins", plugins);
        generator.setMapParam(mapParam);
        // The style is built against the generator's own workbook, because POI cell styles belong
        // to one workbook.
        generator.setExportSheetStyle(ExcelStyleUtil.getPreViewExportSheetStyle(null, generator.getWb(), null, null));
        generator.setEntryExpStarter(context);
        // Permitted organisations are looked up for the entity within the app of the page that
        // opened this form.
        generator.setHasPermOrg(ImportServiceHelper.getEntityHasPermOrg(context.getEntityId(), view.getFormShowParameter().getAppId()));
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("ListName", formName);
        customParams.put("formId", context.getEntityId());
        // The template-only path downloads the import template and returns without a row count
        // tip.
        if (onlyTemplate) {
            String url = generator.generateEntryImportExcelTemplate(entryKey, customParams, view, null,
                    context.getDefaultBaseinfoformat(), context.getDisplayBdSheets(), context.getF7formatCfg());
            view.download(url);
            return;
        }
        // The generator's result map supplies the download url and the total row count shown in
        // the tip.
        Map<String, Object> result = generator.genExportExcel(entryKey, customParams, view);
        view.download((String) result.get("url"));
        view.showTipNotification(String.format(ResManager.loadKDString("引出成功，共%s行。", HiesEntryRes.HREntryExportPlugin_1.resId(), "hrmp-hies-entry"), result.get("total")));
    }

    /**
     * 打开分录引入模板选择页面，选择后在 closedCallBack 中引出
     */
    private void showTemplateSelect() {
        // The select page needs the entity id and entry key to list matching templates; the
        // callback is bound to this plugin under ACTION_TPL_SELECT.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_TPL_SELECT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityId", this.getView().getEntityId());
        parameter.setCustomParam("entryKey", getEntryKey());
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_TPL_SELECT));
        this.getView().showForm(parameter);
    }

    /**
     * 按选中的分录引入模板（hies_entry_tpl）引出分录的行：表头为模板配置的列，数据从第5行开始
     */
    private void exportByTemplate(Object templateId) throws Exception {
        String entryKey = getEntryKey();
        // The return data is the combo's id string, parsed to Long; a non-numeric value throws,
        // and closedCallBack reports it.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(Long.valueOf(templateId.toString()), "hies_entry_tpl");
        EntryExportContext context = buildContext(entryKey, "config");
        // One map travels through all three generator calls, and the row total is read from it
        // afterwards under "total".
        Map<String, Object> mapParam = new HashMap<>(8);
        mapParam.put("source", OprType.EXPORT.getValue());
        mapParam.put("exportContext", context);
        mapParam.put("extParam", context.getExtOption().get("extParam"));
        mapParam.put("entryKey", entryKey);
        mapParam.put("view", this.getView());
        // Order matters: the workbook is built from the template first, data is written into it,
        // then it is saved and uploaded for the download url.
        SXSSFWorkbook wb = EntryExcelCfgTplGenerator.getSXSSFWorkbook(template, mapParam);
        EntryExcelCfgTplGenerator.writeData(wb, mapParam);
        String url = EntryExcelCfgTplGenerator.saveAndUploadFile(wb, template, mapParam);
        this.getView().download(url);
        this.getView().showTipNotification(String.format(ResManager.loadKDString("引出成功，共%s行。", HiesEntryRes.HREntryExportPlugin_1.resId(), "hrmp-hies-entry"), mapParam.get("total")));
    }

    private EntryExportContext buildContext(String entryKey, String tplType) {
        IFormView view = this.getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        EntryExportContext context = new EntryExportContext();
        // Each export gets a fresh random task id.
        context.setTaskId(UUID.randomUUID().toString());
        context.setEntityId(view.getEntityId());
        context.setEntryKey(entryKey);
        context.setTplType(tplType);
        context.setFormView(view);
        context.setRc(RequestContext.get());
        // exportPlugin goes into page params and extParam into the ext option, where exportCurrent
        // reads them; all custom params are also copied whole.
        context.getPageParams().put("exportPlugin", customParams.get("exportPlugin"));
        context.getExtOption().put("extParam", customParams.get("extParam"));
        context.getCustomParams().putAll(customParams);
        return context;
    }

    private String getEntryKey() {
        String entryKey = this.getView().getFormShowParameter().getCustomParam("entryKey");
        // An explicit entryKey custom param wins over the fallback below.
        if (entryKey != null) {
            return entryKey;
        }
        // Fallback: the first entity in getAllEntities' iteration order that is not the main
        // entity type; null when the form has no entry.
        for (EntityType type : this.getView().getModel().getDataEntityType().getAllEntities().values()) {
            if (type != this.getView().getModel().getDataEntityType()) {
                return type.getName();
            }
        }
        return null;
    }

    private EntityType getEntryType(String entryKey) {
        // Null for an unknown key, in which case exportCurrent fails reading the display name and
        // the error notification is shown.
        return this.getView().getModel().getDataEntityType().getAllEntities().get(entryKey);
    }
}
