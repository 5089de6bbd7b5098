/*
 * Validate-stage worker: builds one ordered validator list and one shared params object, then
 * loops draining batches from the starter's parse queue. Each batch passes the beforeValidate
 * plugin event, which may replace the list, then every validator in order, then afterValidate, and
 * is handed to the starter under its batch index. While nothing is drained the loop sleeps 20 ms
 * and retries, stopping only when the parser has set the end flag and the queue is empty. Any
 * exception ends the worker and is written to the import log as one row error; the starter is
 * notified in every case.
 */
package kd.hrmp.hies.entry.core.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.OrgProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.common.plugin.impt.AfterValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

/**
 * 校验解析出的数据：逐批从解析队列取出，依次执行用户前置校验器、系统校验器、用户后置校验器，
 * 没有错误的行交给回填
 */
public class EntryDataValidateManager implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(EntryDataValidateManager.class);

    private final EntryImportStarter importStarter;
    private final String validateType;

    public EntryDataValidateManager(EntryImportStarter importStarter, String validateType) {
        this.importStarter = importStarter;
        this.validateType = validateType;
    }

    @Override
    public void run() {
        EntryImportContext importContext = importStarter.getImportContext();
        try {
            // Built once per run, so header org values and template defaults are read at start,
            // and all validators share one base-data container across batches.
            EntryDataValidateParams params = new EntryDataValidateParams(importStarter,
                    importContext.getTplFieldDefValue(), getOrgMap(importContext));
            BeforeInitValidatorEventArgs initArgs = new BeforeInitValidatorEventArgs(importContext);
            // Fired before user validators are loaded from customParams.
            HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "beforeInitValidator", initArgs);
            List<AbstractEntryValidateHandler> validators = new ArrayList<>();
            List<AbstractEntryValidateHandler> userValidators = getUserValidators(importContext);
            userValidators.stream().filter(v -> v.setValidatorRole() == ValidatorOrderEnum.BEFORE).forEach(validators::add);
            // 系统校验器：类型转换、基础资料存在性（写回 id 等供后面的校验器使用）、管控权限、数据规则
            validators.add(new EntryFieldTypeValidator());
            validators.add(new EntryExistsValidator());
            validators.add(new EntryControlledBDValidator());
            validators.add(new EntryDataRuleBDPermValidator());
            validators.add(new EntryDataRulePermValidator());
            // Any role other than BEFORE, null included, runs after the system validators.
            userValidators.stream().filter(v -> v.setValidatorRole() != ValidatorOrderEnum.BEFORE).forEach(validators::add);
            validators.forEach(v -> v.setDataValidateParams(params));
            LOGGER.info("EntryDataValidateManager start, validateType:{}, validators:{}", validateType, validators.size());

            while (true) {
                List<ImportBillData> billDataList = new ArrayList<>();
                // A negative index means nothing was drained this time.
                int batchIndex = importStarter.drainDataFromParseQueue(billDataList);
                if (batchIndex < 0) {
                    // Both checks are needed: the end flag can be set while rows are still queued,
                    // and an empty queue alone may only mean parsing is still running.
                    if (importStarter.isEnd() && importStarter.getParserQueue().isEmpty()) {
                        break;
                    }
                    Thread.sleep(20L);
                    continue;
                }
                BeforeValidateEventArgs beforeArgs = new BeforeValidateEventArgs(importContext);
                beforeArgs.setBillDatas(billDataList);
                HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "beforeValidate", beforeArgs);
                // Validators work on the list the plugin left in the args, which may differ from
                // the drained list.
                List<ImportBillData> validateList = beforeArgs.getBillDatas();
                for (AbstractEntryValidateHandler validator : validators) {
                    validator.validate(validateList, importContext.getImportLog());
                }
                AfterValidateEventArgs afterArgs = new AfterValidateEventArgs(importContext);
                HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "afterValidate", afterArgs);
                importStarter.putToSuccessDataList(batchIndex, validateList);
            }
        } catch (Throwable e) {
            LOGGER.error("EntryDataValidateManager.run() error:", e);
            // A task-level failure is logged on the row after startRowNum, row 6 with the default
            // of 5.
            int row = importContext.getStartRowNum() + 1;
            importContext.getImportLog().writeRowLog(importContext.getSheetName(), row, row, HIESUtil.formatException(e));
        } finally {
            importStarter.notifyWhenEnd();
        }
    }

    /**
     * 用户校验器：自定义参数 validateHandlers 中的类名，逗号分隔
     */
    private List<AbstractEntryValidateHandler> getUserValidators(EntryImportContext importContext) {
        List<AbstractEntryValidateHandler> validators = new ArrayList<>();
        Object handlers = importContext.getCustomParams() == null ? null : importContext.getCustomParams().get("validateHandlers");
        if (handlers == null) {
            return validators;
        }
        // Accepts a collection of class names or one comma-separated string; blank entries are
        // skipped, so "a.B, ,c.D" yields two validators.
        Collection<?> classNames = handlers instanceof Collection ? (Collection<?>) handlers
                : Arrays.asList(handlers.toString().split(","));
        for (Object className : classNames) {
            if (className != null && !className.toString().trim().isEmpty()) {
                // An instance that is not an AbstractEntryValidateHandler fails the cast, and the
                // exception ends run through its catch.
                validators.add(TypesContainer.createInstance(className.toString().trim()));
            }
        }
        return validators;
    }

    /**
     * 单据头上各组织字段的取值：字段 -> 组织 id
     */
    private Map<String, Object> getOrgMap(EntryImportContext importContext) {
        Map<String, Object> orgMap = new HashMap<>();
        // Requires the form view to be set in the context; only OrgProp fields whose header value
        // is a DynamicObject are recorded, keyed by field name with the primary key as value.
        IDataModel model = importContext.getFormView().getModel();
        for (IDataEntityProperty prop : importContext.getEntityType().getFields().values()) {
            if (prop instanceof OrgProp) {
                Object org = model.getValue(prop.getName());
                if (org instanceof DynamicObject) {
                    orgMap.put(prop.getName(), ((DynamicObject) org).getPkValue());
                }
            }
        }
        return orgMap;
    }
}
