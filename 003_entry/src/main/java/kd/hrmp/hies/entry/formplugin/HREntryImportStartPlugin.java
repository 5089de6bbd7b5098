/*
 * Runs an entry import in two steps, joined by the importContext field. Uploading builds a context
 * from the file and fires afterUploadFile. The OK click takes that context and fires
 * afterInitContext, beforeTemplateValidate and afterTemplateValidate in that order, then starts
 * EntryImportStarter. Row counts are then read from the app cache under the task's result path and
 * shown, with the error file appended when one exists. initContext takes the entry, unique fields,
 * F7 formats and default values either from a saved hies_entry_tpl or from custom params.
 */
package kd.hrmp.hies.entry.formplugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextDto;
import kd.hrmp.hies.entry.common.plugin.impt.AfterTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterUploadFileEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.plugin.impt.UserEntryImportPluginUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

/**
 * 分录引入：由业务单据的分录表格打开（父页面即该单据），上传 .xlsx 后点击引入，
 * 按所选模板（自定义参数 tplId 为已保存的分录模板，否则为当前表格的模板）构建引入上下文并执行引入。
 * 自定义参数：entryKey 分录标识，tplId 模板，uniqueFields 更新识别字段（逗号分隔），
 * f7formatCfg 基础资料引入格式，plugins 引入插件类名，validateHandlers 校验器类名，extParam 扩展参数。
 */
public class HREntryImportStartPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String KEY_ATTACHMENT = "attachmentpanel";
    private static final String KEY_OK = "btnok";

    /**
     * Set by upload and cleared on OK before import starts, so one upload is imported at most
     * once; a new upload replaces it.
     */
    private EntryImportContext importContext;

    @Override
    public void registerListener(EventObject e) {
        AttachmentPanel panel = getControl(KEY_ATTACHMENT);
        panel.addUploadListener(this);
        addClickListeners(KEY_OK);
    }

    @Override
    public void upload(UploadEvent e) {
        try {
            // Only the first uploaded URL is used.
            importContext = initContext(String.valueOf(e.getUrls()[0]));
        } catch (IOException ex) {
            // On an IO failure the field keeps whatever context an earlier upload left.
            getView().showErrorNotification(ex.getMessage());
            return;
        }
        HREntryImpPluginEngine.fireImptPluginEvent(importContext.getUserPluginInstances(), "afterUploadFile",
                new AfterUploadFileEventArgs(importContext));
    }

    @Override
    public void click(EventObject e) {
        if (!KEY_OK.equals(((Control) e.getSource()).getKey())) {
            return;
        }
        if (importContext == null) {
            getView().showTipNotification(ResManager.loadKDString("请上传引入文件。",
                    HiesEntryRes.HREntryImportStartPlugin_0.resId(), HiesEntryRes.COMPONENT_ID));
            return;
        }
        EntryImportContext ctx = importContext;
        // Cleared before the events and the import run, so a failed import also needs a fresh
        // upload.
        importContext = null;
        HREntryImpPluginEngine.fireImptPluginEvent(ctx.getUserPluginInstances(), "afterInitContext", new AfterInitContextDto(ctx));
        HREntryImpPluginEngine.fireImptPluginEvent(ctx.getUserPluginInstances(), "beforeTemplateValidate",
                new BeforeTemplateValidateEventArgs(ctx));
        HREntryImpPluginEngine.fireImptPluginEvent(ctx.getUserPluginInstances(), "afterTemplateValidate",
                new AfterTemplateValidateEventArgs(ctx));
        try {
            // A failing start shows its message and skips reading the result.
            new EntryImportStarter(ctx).start();
        } catch (Exception ex) {
            getView().showErrorNotification(ex.getMessage());
            return;
        }
        // The result map is cached under the task id with the IMPORT key type and "result".
        Map<String, Object> result = HRAppCache.get("hies").get(
                MethodUtil.getTaskCachePath(ctx.getTaskid(), ImportCacheKeyType.IMPORT, "result"), Map.class);
        String msg = String.format(ResManager.loadKDString("引入完成：共%1$s行，成功%2$s行。",
                HiesEntryRes.HREntryImportStartPlugin_1.resId(), HiesEntryRes.COMPONENT_ID),
                result.get("totalBillCount"), result.get("successedBillCount"));
        // The error file is appended only when the import produced one.
        if (ctx.getErrorFileForErrorData() != null) {
            msg = msg + String.format(ResManager.loadKDString("失败的行见：%s",
                    HiesEntryRes.HREntryImportStartPlugin_2.resId(), HiesEntryRes.COMPONENT_ID),
                    ctx.getErrorFileForErrorData());
        }
        getView().showMessage(msg);
    }

    /**
     * 引入上下文：父页面的单据与分录、上传文件的本地副本、模板的设置和用户插件
     */
    private EntryImportContext initContext(String url) throws IOException {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // The parent view is the bill that opened this page; its entity id selects the main entity
        // type and service app.
        IFormView parentView = getView().getParentView();
        EntryImportContext ctx = new EntryImportContext();
        ctx.setTaskid(UUID.randomUUID().toString());
        ctx.setFormView(parentView);
        ctx.setMainFormId(parentView.getEntityId());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ctx.getMainFormId());
        ctx.setEntityType(entityType);
        ctx.setServiceAppId(entityType.getAppId());
        ctx.setCustomParams(new HashMap<>(params));
        ctx.getExtOption().put("extParam", params.get("extParam"));
        // The name is the text after the last '/', e.g. ".../abc.xlsx" gives "abc.xlsx".
        ctx.setFileName(url.substring(url.lastIndexOf('/') + 1));
        // A fresh upload is a temp file (its URL has a configKey), read through the temp file cache.
        ctx.setFileLocalPath(ImportFileUtil.downloadTempFile(url));
        // Only the first sheet of the workbook is imported.
        ctx.setSheetName(SheetHandler.getSheetNames(ctx.getFileLocalPath()).get(0));

        String plugins = null;
        Object tplId = params.get("tplId");
        if (tplId != null) {
            DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplId, "hies_entry_tpl");
            ctx.setTplType("config");
            ctx.setEntryKey(tpl.getString("entrytype"));
            plugins = tpl.getString("plugin");
            String unique = tpl.getString("mainentityuniqueval");
            // Comma-separated, e.g. "number,name" gives [number, name]; a null or empty value
            // gives an empty list.
            ctx.setUniqueFields(unique == null || unique.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(unique.split(","))));
            for (DynamicObject row : tpl.getDynamicObjectCollection("tpltreeentryentity")) {
                String field = row.getString("fieldnumber");
                // Only non-empty import formats are stored, keyed by the row's field number.
                if (row.getString("imptattr") != null && !row.getString("imptattr").isEmpty()) {
                    ctx.getF7formatCfg().put(field, row.getString("imptattr"));
                }
                if (row.getString("defvalprop") != null && !row.getString("defvalprop").isEmpty()) {
                    ((JSONObject) ctx.getTplFieldDefValue().computeIfAbsent(ctx.getEntryKey(), k -> new JSONObject()))
                            .put(field, row.getString("defvalprop"));
                }
            }
        } else {
            // Without tplId, unique fields stay unset unless the uniqueFields param is given.
            ctx.setTplType("current");
            ctx.setEntryKey((String) params.get("entryKey"));
            Object unique = params.get("uniqueFields");
            if (unique != null) {
                ctx.setUniqueFields(new ArrayList<>(Arrays.asList(unique.toString().split(","))));
            }
            // f7formatCfg is used only when passed as a Map; other values are ignored.
            if (params.get("f7formatCfg") instanceof Map) {
                ctx.getF7formatCfg().putAll((Map<String, String>) params.get("f7formatCfg"));
            }
        }

        EntityType entryType = entityType.getAllEntities().get(ctx.getEntryKey());
        // The entry name falls back to the entry key when the type has no display name.
        ctx.setEntryName(entryType.getDisplayName() == null ? ctx.getEntryKey() : entryType.getDisplayName().getLocaleValue());
        // LinkedHashMap keeps the entry's fields in property order.
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty prop : entryType.getProperties()) {
            if (prop instanceof IFieldHandle) {
                fields.put(prop.getName(), prop);
            }
            if (prop instanceof IBasedataField) {
                String baseEntityId = ((IBasedataField) prop).getBaseEntityId();
                // HR person query fields take their main property from the person helper, other
                // base data from the base-data helper.
                ctx.getBdFieldMainPropName().put(prop.getName(), prop instanceof IQueryProp
                        ? MethodUtil.getHRPersonMainProp(baseEntityId) : MethodUtil.getBdMainProp(baseEntityId));
            }
        }
        ctx.setEntryAllFields(fields);
        // Plugin class names come from the plugins param and from the template's plugin field; the
        // latter is null on the current-grid path.
        ctx.setUserPluginInstances(UserEntryImportPluginUtil.getHREntryImportPlugin((String) params.get("plugins"), plugins,
                (String) params.get("extParam"), ctx.getCustomParams(), ctx.getMainFormId(), ctx.getEntryKey(), parentView,
                parentView.getModel(), ctx.getTplType()));
        return ctx;
    }
}
