/*
 * Evaluates the data-rule formula tied to the form's permission item against each imported bill,
 * and logs a row error for every bill where the formula is false. validate picks the permission
 * item by whether the form model's id is zero, fetches its rule expression, and stops early on the
 * always-true and always-false forms. For other expressions, variables are filled from the form
 * model once. Those the model can't supply are filled per bill by containsKey from that bill's
 * data before FormulaEngine runs. varValues is shared by all bills, so model-derived entries
 * persist while the unresolved ones are reset for each bill.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Descroption 数据规则公式取值校验
 */
public class EntryDataRulePermValidator extends InnerEntryValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(EntryDataRulePermValidator.class);


    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        IDataModel model = getDataValidateParams().getImportStarter().getImportContext().getFormView().getModel();
        String mainFormId = getDataValidateParams().getImportStarter().getImportContext().getMainFormId();
        String bizAppId = DataValidateServiceHelper.getBizAppId(mainFormId);
        // 已有单据使用的权限项
        String entrueDataRule = "4715a0df000000ac";
        // 新单据使用的权限项
        String lookDataRule = "47156aff000000ac";

        // 当前单据是新增还是查看 0新增
        String permItemId = 0 != (Long) model.getValue("id") ? entrueDataRule : lookDataRule;
        // 解析 表达式
        BOSExpression bosExpression = DataValidateServiceHelper.getDataRuleScript(permItemId, mainFormId, bizAppId);

        // An expression of exactly "1=1" allows everything, so no bill is checked and nothing is
        // logged.
        if ("1=1".equals(bosExpression.getExpression())) {
            return;
        }
        String dataRuleScript = bosExpression.getExpression();
        LOGGER.info("EntryDataRulePermValidator.validate_dataRuleScript:{}" , dataRuleScript);
        // "1!=1" allows nothing, so every bill gets the error without any formula being evaluated.
        if ("1!=1".equals(dataRuleScript)) {
            billDataList.forEach(billData ->
                    DataValidateServiceHelper.writeRowErrorLog(11, importLog,
                            billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex()));
        } else {
            Set<String> vars = bosExpression.getVars();
            Map<String, Object> varValues = new HashMap<>(vars.size());
            LOGGER.info("EntryDataRulePermValidator_validate(),entityId:{},isError:{},bosExpression：{}", mainFormId, bosExpression.isError(), bosExpression.toString());
            // An expression that is in error or prints blank skips all checks instead of reporting
            // rows.
            if (bosExpression.isError() || StringUtils.isBlank(bosExpression.toString())) {
                return;
            }
            Set<String> nonVars = Sets.newHashSetWithExpectedSize(vars.size());
            vars.forEach(tempKey -> {
                // 模型下上下文关系 包含.
                if (tempKey.contains(".")) {
                    Object value = model.getValue(tempKey.split("\\.")[0]);
                    if (value instanceof DynamicObject) {
                        varValues.put(tempKey, ((DynamicObject) value).get(tempKey.split("\\.")[1]));
                    } else {
                        nonVars.add(tempKey);
                    }
                } else {
                    Object value = model.getValue(tempKey);
                    // A null model value counts as unresolved, so the bill data may supply it.
                    if (value != null) {
                        varValues.put(tempKey, value);
                    } else {
                        nonVars.add(tempKey);
                    }
                }
            });
            // 变量取值
            LOGGER.info("EntryDataRulePermValidator.validate_varValues:{}", varValues);
            // 校验
                billDataList.forEach(billData -> {
                    // 模型中取不到的变量从导入数据中取值，不沿用上一行的值
                    nonVars.forEach(varValues::remove);
                    // Every data entry of the bill is offered to containsKey, and a later matching
                    // entry overwrites a value set by an earlier one.
                    billData.getData().entrySet().forEach(entry -> containsKey(nonVars, varValues, entry));
                    // 解析
                    boolean execExcelFormula = (boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues);
                    // 未通过时记录错误
                    if ( !execExcelFormula) {
                        DataValidateServiceHelper.writeRowErrorLog(11, importLog,
                                billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex());
                    }
                });
        }
    }

    /**
     * For each unresolved variable, copies a value from the entry when names match ignoring case.
     * For "org.number", an entry keyed "org" holding {"number":"A1"} sets it to "A1". An entry
     * keyed "head" whose value holds {"org":{"number":"A1"}} sets it too. An undotted variable is
     * set only when it matches the entry key itself.
     */
    private void containsKey(Set<String> vars, Map<String, Object> varValues, Map.Entry<String, Object> entry) {
        vars.forEach(tempKey -> {

            if (tempKey.equalsIgnoreCase(entry.getKey())) {
                varValues.put(tempKey, entry.getValue());
            } else if (tempKey.contains(".")) {
                String[] split = tempKey.split("\\.");
                if (split[0].equalsIgnoreCase(entry.getKey())) {
                    varValues.put(tempKey, ((JSONObject) entry.getValue()).get(split[1]));
                }else {
                    JSONObject jsonObject = ((JSONObject) entry.getValue()).getJSONObject(split[0]);
                    // When the entry's object has no nested object under the prefix, this entry
                    // leaves the variable unset.
                    if (jsonObject == null){
                        return;
                    }
                    varValues.put(tempKey, jsonObject.get(split[1]));
                }
            }
        });
    }
}
