/*
 * Runs a dialog that sets the default value of one field of an entity; the opener names the entity
 * and field through the custom params "childentity" and "fieldnumber". For a fixed value,
 * getEntityType registers a non-persisted property of the same kind under the field's name on a
 * cloned entity type. loadCustomControlMetas, beforeBindData and onGetControl then build a field
 * layout and editor of the same kind, and OK returns the entered value with type "1". For a
 * dynamic value (radio "2"), beforeBindData opens a function-editing sub-page inside
 * "dataruleflex" and stores field lookup maps in the page cache. On OK that expression is parsed,
 * checked for type and scope against the target field, run once on sample values, and returned
 * with type "2". A stored dynamic default carries the "$dynamicFlag_" marker, which puts the
 * dialog back into dynamic mode when it is opened again.
 */
package kd.hr.hies.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.metadata.edit.PersonEdit;
import kd.bos.ext.hr.metadata.field.PersonField;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.util.MethodUtil;

/**
 * @desc   模板可变字段默认值配置插件类
 *
 */
public class TemplateFieldDefValConfPlugin extends HRDynamicFormBasePlugin {
    /**
     * Keys of the confirm and cancel buttons; initialize registers both so that click receives
     * their events.
     */
    public static final String KEY_BTN_OK = "btnok";
    public static final String KEY_BTN_CANCEL = "btncancel";
    /**
     * Keys of fixed page controls that createDynamicPanel shows or hides; flexpanelap holds the
     * generated editor, and flexpanelap2 holds the fixed large-text and multilingual-text fields.
     */
    public static final String KEY_PERSONFIELD = "personfield";
    public static final String KEY_LARGETEXTFIELD = "largetextfield";
    public static final String KEY_MULILANGTEXTFIELD = "mulilangtextfield";
    public static final String KEY_FLEXPANELAP = "flexpanelap";
    public static final String KEY_FLEXPANELAP2 = "flexpanelap2";

    private static final Log LOGGER = LogFactory.getLog(TemplateFieldDefValConfPlugin.class);

    /**
     * Person entity names passed to PersonEdit and PersonField; registerQueryPropEdit and
     * createQueryPropField pick one by the query property's base entity id.
     */
    private static final String DEPEMP = "232VD0Y2N471";
    private static final String PERSON = "232TTR3RNKXO";
    private static final String EMPLOYEE = "232UKG3Y7W56";

    /**
     * Random source for the sample values that getDefaultValMap feeds into the trial run of an
     * expression; one instance serves the plugin for its whole life.
     */
    private final Random rand = new SecureRandom();

    /**
     * 注册基础资料类型动态属性
     */
    private static void registerBaseDataProp(MainEntityType newMainType, BasedataProp property, String name) {
        // Registers on the cloned type a non-persisted basedata property named after the target
        // field, pointing at the same base entity, together with its reference-id property. The
        // model needs both so it can hold the referenced object and its id.
        BasedataProp bdpackPrp = new BasedataProp();
        bdpackPrp.setDbIgnore(true);
        bdpackPrp.setName(name);
        bdpackPrp.setDisplayName(property.getDisplayName());
        bdpackPrp.setAlias("");
        bdpackPrp.setBaseEntityId(property.getBaseEntityId());
        EntityType dataEntityType = EntityMetadataCache.getDataEntityType(property.getBaseEntityId());
        bdpackPrp.setComplexType((IDataEntityType) dataEntityType);
        // The reference-id property is named after the base entity; for a base entity id "abc" it
        // is "abc_id".
        String key_ref = property.getBaseEntityId() + "_" + "id";
        DynamicSimpleProperty refIdProp = bdpackPrp.createRefIDProp();
        refIdProp.setName(key_ref);
        refIdProp.setDbIgnore(true);
        bdpackPrp.setRefIdProp(refIdProp);
        bdpackPrp.setRefIdPropName(key_ref);
        // The id property is registered on the type as well, so the model has a slot for the raw
        // reference id next to the complex property.
        newMainType.registerSimpleProperty(refIdProp);
        newMainType.registerComplexProperty(bdpackPrp);

    }

    /**
     * 注册人员F7查询类型动态属性
     */
    private static void registerQueryProp(MainEntityType newMainType, QueryProp property, String name) {
        // Builds a person query property for query-backed person fields, with a RefEntityType that
        // points at the base entity. Its number and edit-search property come from the "number"
        // entry that MethodUtil returns for that entity.
        String displayProp = property.getDisplayProp();
        Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(property.getBaseEntityId());
        RefEntityType refEntityType = new RefEntityType();
        refEntityType.setName(property.getBaseEntityId());
        refEntityType.setEntityTypeId(property.getBaseEntityId());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(property.getBaseEntityId());
        BasedataProp basedataProp = new QueryProp();
        basedataProp.setName(name);
        basedataProp.setAlias("");
        basedataProp.setNumberProp((String) hrPersonMainProp.get("number"));
        basedataProp.setBaseEntityId(property.getBaseEntityId());
        basedataProp.setDisplayProp(displayProp);
        basedataProp.setComplexType(refEntityType);
        // This first sets the base entity's own "id" property as the reference id; the LongProp
        // built below later takes its place as the reference id.
        basedataProp.setRefIdProp(dataEntityType.getProperty("id"));
        basedataProp.setDisplayName(property.getDisplayName());
        basedataProp.setEditSearchProp((String) hrPersonMainProp.get("number"));
        basedataProp.setDbIgnore(true);
        newMainType.registerComplexProperty(basedataProp);
        // basedata_id字段
        String idPropName = property.getBaseEntityId() + "_id";
        LongProp idProp = new LongProp(true);
        idProp.setName(property.getBaseEntityId() + "_id");
        idProp.setDisplayName(new LocaleString(property.getBaseEntityId() + "_id"));
        idProp.setDbIgnore(true);
        basedataProp.setRefIdProp(idProp);
        basedataProp.setRefIdPropName(idPropName);
        newMainType.registerSimpleProperty(idProp);

    }

    /**
     * Both buttons must be registered here; without it click never sees them.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Buttons are told apart by key, compared without regard to case.
        Control ctlSource = (Control) evt.getSource();
        if (KEY_BTN_OK.equalsIgnoreCase(ctlSource.getKey())) {
            // 获取自定义参数
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String entityNumber = (String) customParams.get("childentity");
            String fieldNumber = (String) customParams.get("fieldnumber");
            // The entity and field numbers go back with the value so the parent can tell which
            // field the default belongs to.
            HashMap<String, Object> returnData = new HashMap<>(3);
            returnData.put("childentity", entityNumber);
            returnData.put("fieldnumber", fieldNumber);
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            // Only "2" selects the dynamic branch; "1", null or any other value is treated as a
            // fixed value.
            String radioGroupValue = (String)getModel().getValue("radiogroupfield");
            if ("2".equals(radioGroupValue)) {
                // 处理动态取值
                Map<String, IDataEntityProperty> allFieldsMap = mainType.getAllFields();
                dynamicDefValHandle(entityNumber, fieldNumber, allFieldsMap, returnData);

            } else {
                // A fixed value is read from the model property that registDynamicProps registered
                // under the field's own name. Large text and multilingual text are the exception:
                // they have no such property and use the fixed page fields instead.
                IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
                if (property instanceof MuliLangTextProp) {
                    returnData.put("defvalprop", this.getModel().getValue("mulilangtextfield"));
                } else if (property instanceof LargeTextProp) {
                    returnData.put("defvalprop", this.getModel().getValue("largetextfield"));
                } else {
                    returnData.put("defvalprop", this.getModel().getValue(property.getName()));
                }
                // Type "1" tells the parent this is a fixed value; the data is handed back before
                // the dialog closes.
                returnData.put("type", "1");
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }

        } else if (KEY_BTN_CANCEL.equalsIgnoreCase(ctlSource.getKey())) {
            // Cancel closes the dialog and returns no data.
            this.getView().close();
        }
    }

    /**
     * Checks the dynamic expression in stages and returns data only when every stage passes; each
     * failure shows a tip and leaves the dialog open. The stages are: read the text from the
     * sub-page, parse it with the cached lookup maps, match types when no function is used, check
     * scope between header and entry, run it once on sample values, and compare the result type
     * with the target field.
     */
    private void dynamicDefValHandle(String entityNumber, String fieldNumber, Map<String, IDataEntityProperty> allFieldsMap, HashMap<String, Object> returnData) {
        // initFuncPageView stores this page id. If the sub-page was never opened (no checkedNode
        // param), the view is null and OK does nothing.
        String functionViewPageId = this.getPageCache().get("functionViewPageId");
        IFormView functionView = this.getView().getView(functionViewPageId);
        if (functionView == null) {
            return;
        }
        // The field's localized display name is filled into each error message.
        String filedName = allFieldsMap.get(fieldNumber).getDisplayName().getLocaleValue();
        // "displayfunctiontext" holds the expression as the user edits it in the sub-page; a blank
        // value stops here with a prompt to configure the rule.
        String expr = (String)functionView.getModel().getValue("displayfunctiontext");
        if (HRStringUtils.isBlank(expr)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请配置%1$s结果计算规则。", HiesCommonRes.TemplateFieldDefValConfPlugin_2.resId(), "hrmp-hies-common"), filedName));
            return;
        }
        LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_expr:{}", expr);
        // The field list comes from the sub-page's own cache, not from this page's cache.
        String fieldStr = functionView.getPageCache().get("fields");
        String baseDataMapStr = this.getPageCache().get("baseDataMap");
        // If nothing was cached the map stays empty; initFuncPageView writes it under keys of the
        // form "$<fieldNumber>$" for basedata name and number fields.
        Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(baseDataMapStr)) {
            baseDataMap = SerializationUtils.fromJsonString(baseDataMapStr, Map.class);
            LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_baseDataMapStr:{}", baseDataMapStr);
        }

        // Maps "$<fieldNumber>$" placeholders to enum entity numbers; initFuncPageView caches it
        // together with baseDataMap.
        String enumEntityNumMapStr = this.getPageCache().get("enumEntityNumMap");
        Map<String, String> enumEntityNumMap = Maps.newHashMapWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(baseDataMapStr)) {
            enumEntityNumMap = SerializationUtils.fromJsonString(enumEntityNumMapStr, Map.class);
        }

        String enumItemMapStr = this.getPageCache().get("enumItemMap");
        // Stays null when the "enumItemMap" cache entry is absent, and is passed to the parser
        // that way.
        Map<String, List<String>> fileSourceEnumItemMap = null;
        if (HRStringUtils.isNotEmpty(enumItemMapStr)) {
            fileSourceEnumItemMap = SerializationUtils.fromJsonString(enumItemMapStr, Map.class);
        }

        // 解析并校验表达式
        StringBuilder errorMsg = new StringBuilder();
        // parseFunctionExpr returns null on failure and writes the reason into errorMsg. Otherwise
        // it returns a map holding the referenced field numbers ("refFieldNums", a Set), the
        // stored form of the expression ("viewExpr") and whether a function is used ("isUseFunc").
        Map<String, Object> exprMap = new FunctionSubPageService().parseFunctionExpr(errorMsg, expr, fieldStr, baseDataMap, enumEntityNumMap, fileSourceEnumItemMap);
        if (exprMap == null) {
            this.getView().showTipNotification(errorMsg.toString());
        } else {
            String fieldMapStr = this.getPageCache().get("fieldMapKey");
            // Field metadata keyed by field alias, as cached by initFuncPageView; the referenced
            // field numbers are looked up in it.
            Map<String, Map<String, Object>> fieldMap = SerializationUtils.fromJsonString(fieldMapStr, Map.class);
            // The referenced set is copied into a list so the checks below can stream it.
            List<String> refFieldNums = new ArrayList((Set)exprMap.get("refFieldNums"));
            String viewExpr = (String)exprMap.get("viewExpr");
            LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_refFieldNums:{},viewExpr:{}", refFieldNums, viewExpr);
            Boolean isUseFunc = (Boolean)exprMap.get("isUseFunc");
            // Without a function, each referenced field is compared directly with the target
            // field's Java type name, and a single mismatch rejects the expression.
            if (!isUseFunc) {
                IDataEntityProperty fieldProp = allFieldsMap.get(fieldNumber);
                // Holds the class name of the target property's type; for basedata it is the type
                // of the reference id, such as java.lang.Long for an entity keyed by long.
                String sourceFieldProp = fieldProp.getPropertyType().getName();
                if (fieldProp instanceof BasedataProp) {
                    sourceFieldProp = ((BasedataProp)allFieldsMap.get(fieldNumber)).getRefIdProp().getPropertyType().getName();
                }
                LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_sourceFieldProp:{}", sourceFieldProp);
                String finalSourceFieldProp = sourceFieldProp;
                // allMatch returns true for an empty list, so an expression with no field
                // references passes this check.
                boolean checkFlag = refFieldNums.stream().allMatch((field) -> {
                    Map<String, Object> fieldTemp = fieldMap.get(field);
                    LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_fieldTemp:{}", fieldTemp);
                    boolean typeCheck = true;
                    // A basedata target also requires every referenced field to come from the same
                    // base entity, compared with the cached "baseDataNum".
                    if (fieldProp instanceof BasedataProp) {
                        typeCheck = ((BasedataProp)fieldProp).getBaseEntityId().equals(fieldTemp.get("baseDataNum"));
                        LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_baseEntityId:{}",((BasedataProp)fieldProp).getBaseEntityId());
                    }
                    // The suffix decides what is compared: ".name" needs an ILocaleString target,
                    // ".number" needs a String target, and ".id" compares the field's cached
                    // "valueType" with the target's class name.
                    if (field.endsWith(".name")) {
                        return ILocaleString.class.getName().equals(finalSourceFieldProp) && typeCheck;
                    } else if (field.endsWith(".number")) {
                        return String.class.getName().equals(finalSourceFieldProp) && typeCheck;
                    } else if (field.endsWith(".id")) {
                        String valueType = (String)fieldTemp.get("valueType");
                        return valueType.equals(finalSourceFieldProp) && typeCheck;
                    } else {
                        // Any other reference is reduced to its second dot segment and looked up
                        // among the target entity's fields; "entry.age" becomes "age", and a name
                        // that is not found fails the check.
                        field = field.contains(".") ? field.split("\\.")[1] : field;
                        IDataEntityProperty refProp = allFieldsMap.get(field);
                        if (refProp == null) {
                            return false;
                        } else {
                            return allFieldsMap.get(field).getPropertyType().getName().equals(finalSourceFieldProp) && typeCheck;
                        }
                    }
                });
                if (!checkFlag) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("返回结果与%1$s类型不一致，请检查并修改表达式。", HiesCommonRes.TemplateFieldDefValConfPlugin_3.resId(), "hrmp-hies-common"), filedName));
                    LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_check1");
                    return;
                }
            }

            // When the field's parent is the entity itself, the target is a header field.
            if (allFieldsMap.get(fieldNumber).getParent().getName().equals(entityNumber)) {
                // A header target may not be computed from entry fields; the cached "isEntryField"
                // flag of each referenced field is unboxed here.
                boolean usesEntryField = refFieldNums.stream().anyMatch((field) -> {
                    Map<String, Object> fieldTemp = fieldMap.get(field);
                    return (Boolean)fieldTemp.get("isEntryField");
                });
                if (usesEntryField) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据体字段不允许给单头字段赋值，请修改后重试。", HiesCommonRes.TemplateFieldDefValConfPlugin_4.resId(), "hrmp-hies-common"));
                    return;
                }
            } else {
                // An entry target may only use fields whose numbers begin with that entry's name;
                // for entry "e1", "e1.qty" passes and "e2.qty" is rejected.
                String entryNumber = allFieldsMap.get(fieldNumber).getParent().getName();
                boolean usesOtherEntry = refFieldNums.stream().anyMatch((field) -> {
                    return !field.startsWith(entryNumber);
                });
                if (usesOtherEntry) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s默认值仅支持根据同一分录的其他字段进行计算。", HiesCommonRes.TemplateFieldDefValConfPlugin_7.resId(), "hrmp-hies-common"), filedName));
                    return;
                }
            }

            // Builds typed sample values for the referenced fields and runs viewExpr once through
            // the report function service to learn its result type.
            Map<String, Object> defaultValMap = this.getDefaultValMap(refFieldNums, fieldMap);
            Object executeResult = new FunctionSubPageService().preExecuteExpr(viewExpr, defaultValMap, errorMsg, ReportFunctionExecuteService.class.getName());
            // A failure is reported only when the result is null and a message was written; a null
            // result without a message goes on to the type comparison.
            if (executeResult == null && errorMsg.length() > 0) {
                this.getView().showTipNotification(errorMsg.toString());
            } else {
                // Maps the target property to a DataTypeEnum key; the first matching check wins.
                // Basedata targets use the class name of their reference id, and any other kind
                // leaves the type empty.
                String type = "";
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
                IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
                if (property instanceof IntegerProp) {
                    type = DataTypeEnum.INTEGER.getDataTypeKey();
                } else if (property instanceof DecimalProp || property instanceof BigIntProp) {
                    type = DataTypeEnum.BIGDECIMAL.getDataTypeKey();
                } else if (property instanceof LongProp) {
                    type = DataTypeEnum.LONG.getDataTypeKey();
                } else if (property instanceof TextProp) {
                    type = DataTypeEnum.STRING.getDataTypeKey();
                } else if (property instanceof BooleanProp) {
                    type = DataTypeEnum.BOOLEAN.getDataTypeKey();
                } else if (property instanceof DateTimeProp) {
                    type = DataTypeEnum.DATETIME.getDataTypeKey();
                } else if (allFieldsMap.get(fieldNumber) instanceof BasedataProp) {
                    type = ((BasedataProp)property).getRefIdProp().getPropertyType().getName();
                }

                // The type inferred from the trial result must equal the target type; for example
                // a DecimalProp target expects BIGDECIMAL, which a Double result gives.
                String executeResultType = this.getExecuteResultType(executeResult);
                if (!HRStringUtils.equals(type, executeResultType)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("返回结果与%1$s类型不一致，请检查并修改表达式。", HiesCommonRes.TemplateFieldDefValConfPlugin_3.resId(), "hrmp-hies-common"), filedName));
                    LOGGER.info("TemplateFieldDefValConfPlugin.dynamicDefValHandle_type:{},executeResultType:{}", type, executeResultType);
                } else {
                    // The stored default is viewExpr and the editable text goes back as
                    // "defvalname"; type "2" marks the value as dynamic.
                    returnData.put("defvalprop", viewExpr);
                    returnData.put("defvalname", expr);
                    returnData.put("type", "2");
                    this.getView().returnDataToParent(returnData);
                    this.getView().close();
                }
            }
        }
    }

    /**
     * Supplies client-side metadata for the generated editor, adding the panel's items under the
     * id "flexpanelap". setDefVal is false because beforeBindData loads model values later.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        Map<String, Object> customParams = ((FormShowParameter) args.getSource()).getCustomParams();
        String entityNumber = (String) customParams.get("childentity");
        String fieldNumber = (String) customParams.get("fieldnumber");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
        // 判断是否是超长字段或多语文本
        if (property instanceof LargeTextProp || property instanceof MuliLangTextProp) {
            // Large-text and multilingual fields use fixed page fields, so no items are added; the
            // call only applies the panel visibility settings when a view exists.
            this.createDynamicPanel(customParams, false);
        } else {
            FlexPanelAp headAp = this.createDynamicPanel(customParams, false);
            Map<String, Object> mapHead = new HashMap<>(16);
            mapHead.put("id", KEY_FLEXPANELAP);
            // Only the "items" of the built control are kept, attached under the existing
            // container id.
            mapHead.put("items", headAp.createControl().get("items"));
            args.getItems().add(mapHead);

        }

    }

    /**
     * Rebuilds the same panel at runtime and appends its controls to the existing "flexpanelap"
     * container. It indexes them so the view can find them, and this time passes setDefVal true so
     * the stored default is loaded into the model.
     */
    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityNumber = (String) customParams.get("childentity");
        String fieldNumber = (String) customParams.get("fieldnumber");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
        if (property instanceof LargeTextProp || property instanceof MuliLangTextProp) {
            this.createDynamicPanel(customParams, true);
        } else {
            FlexPanelAp dynamicPanel = this.createDynamicPanel(customParams, true);
            Container myFldPanel = this.getView().getControl("flexpanelap");
            myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
            // Without this index the newly added controls cannot be looked up through the view by
            // key.
            this.getView().createControlIndex(myFldPanel.getItems());
        }
        String defVal = (String) customParams.get("defvalprop");

        // A stored value with the dynamic marker switches the radio to "2" before initFlexVisible
        // and initRuleFlex read it.
        if (defVal != null && defVal.contains("$dynamicFlag_")) {
            this.getModel().setValue("radiogroupfield", "2");
        }
        this.initFlexVisible();
        // Combo fields cannot switch between fixed and dynamic values, so the radio is disabled
        // for them.
        if (property instanceof ComboProp) {
            this.getView().setEnable(Boolean.FALSE, "radiogroupfield");
        }
        // Runs after the radio is set, so a dynamic default reaches the sub-page as its starting
        // expression.
        this.initRuleFlex(customParams, mainType);

    }

    /**
     * 初始化动态取值配置子页面区域
     **/
    private void initRuleFlex(Map<String, Object> customParams, MainEntityType mainType) {
        // In dynamic mode the marker is removed from the stored value before it is passed on;
        // "$dynamicFlag_X" becomes "X".
        String expr = "";
        String radioGroupValue = (String)getModel().getValue("radiogroupfield");
        if ("2".equals(radioGroupValue)) {
            expr = ((String)customParams.get("defvalprop")).replace("$dynamicFlag_","");
        }
        List<Map<String, Object>> fields = Lists.newArrayList();
        // checkedNode is a JSON set of tree nodes chosen by the parent. Without it no sub-page is
        // opened, and dynamicDefValHandle later finds no view.
        Object checkedNode = customParams.get("checkedNode");
        if (checkedNode != null) {
            Set<TreeNode> treeNodes = JSON.parseObject(checkedNode.toString(), new TypeReference<Set<TreeNode>>(){});
            List<String> checkedIds = treeNodes.stream().map(TreeNode::getId).collect(Collectors.toList());

            // The entity's field tree is walked against the checked ids, and the matching fields
            // become the sub-page's field list.
            FieldTreeNode entityFiledBo = new FieldDefineService().getEntityFiledBo(mainType.getName(), mainType.getAlias(), true, null);
            List<FieldTreeNode> children = entityFiledBo.getChildren();
            this.iterateNode(fields, checkedIds, children);
            this.initFuncPageView(mainType.getAppId(), fields, ReportFunctionExecuteService.class.getName(), expr);
        }

    }

    /**
     * Walks the field tree depth first and collects every node that equals a checked id or
     * contains a checked id as a whole dot-separated segment. For checked id "entry", "entry.qty",
     * "x.entry" and "a.entry.b" match while "entryx.qty" does not. Children are visited whether or
     * not their parent matched.
     */
    private void iterateNode(List<Map<String, Object>> fields, List<String> checkedNode, List<FieldTreeNode> children) {
        children.forEach((node) -> {
            String fieldNumber = node.getNumber();
            if (checkedNode.contains(fieldNumber) || checkedNode.stream().anyMatch((key) ->
                fieldNumber.startsWith(key + ".") || fieldNumber.endsWith("." + key) || fieldNumber.contains("." + key + "."))) {
                HashMap<String, Object> map = Maps.newHashMap();
                // The alias, not the number, is stored as "fieldNumber"; later this alias is the
                // key of fieldMap and the name used in the expression checks.
                map.put("fieldNumber", node.getFieldAlias());
                map.put("fieldName", node.getName());
                map.put("valueType", node.getValueType());
                map.put("baseDataNum", node.getBaseDataNum());
                map.put("enumEntityNum", node.getEnumEntityNum());
                map.put("isEntryField", node.getEntryField());
                fields.add(map);
            }

            List<FieldTreeNode> nodeChildren = node.getChildren();
            if (nodeChildren != null && nodeChildren.size() > 0) {
                // 递归遍历
                this.iterateNode(fields, checkedNode, nodeChildren);
            }
        });
    }

    /**
     * 为动态字段创建对应类型的编辑控件
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        // The framework asks for a control by key, and only the key equal to the target field's
        // name gets one. The type checks follow the same order as registDynamicProps and
        // createDynamicPanel, so the editor, the field metadata and the model property are of the
        // same kind.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityNumber = (String) customParams.get("childentity");
        String fieldNumber = (String) customParams.get("fieldnumber");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
        String name = property.getName();
        if (args.getKey().equals(name)) {
            if (property instanceof MulBasedataProp) {
                MulBasedataEdit basedataEdit = new MulBasedataEdit();
                basedataEdit.setKey(name);
                basedataEdit.setView(this.getView());
                args.setControl(basedataEdit);
            } else if (property instanceof BasedataProp) {

                if (property instanceof QueryProp) {
                    registerQueryPropEdit(args, (QueryProp) property, name);

                } else {
                    BasedataEdit baseEdit = new BasedataEdit();
                    baseEdit.setKey(name);
                    baseEdit.setView(this.getView());
                    args.setControl(baseEdit);
                }
            } else if (property instanceof ComboProp || property instanceof BooleanProp) {
                if (property instanceof MulComboProp) {
                    MulComboEdit mulComboEdit = new MulComboEdit();
                    mulComboEdit.setKey(name);
                    mulComboEdit.setView(this.getView());
                    args.setControl(mulComboEdit);
                } else {
                    ComboEdit comboEdit = new ComboEdit();
                    comboEdit.setKey(name);
                    comboEdit.setView(this.getView());
                    args.setControl(comboEdit);
                }
            } else if (property instanceof DateProp) {
                DateEdit dateEdit = new DateEdit();
                dateEdit.setKey(name);
                dateEdit.setView(this.getView());
                args.setControl(dateEdit);
            } else if (property instanceof DateTimeProp) {
                DateTimeEdit dateTimeEdit = new DateTimeEdit();
                dateTimeEdit.setKey(name);
                dateTimeEdit.setView(this.getView());
                args.setControl(dateTimeEdit);
            } else if (property instanceof TimeProp) {
                TimeEdit timeEdit = new TimeEdit();
                timeEdit.setKey(name);
                timeEdit.setView(this.getView());
                args.setControl(timeEdit);
            } else if (property instanceof IntegerProp) {
                IntegerEdit integerEdit = new IntegerEdit();
                integerEdit.setKey(name);
                integerEdit.setView(this.getView());
                args.setControl(integerEdit);
            } else if (property instanceof DecimalProp) {
                DecimalEdit decimalEdit = new DecimalEdit();
                decimalEdit.setKey(name);
                decimalEdit.setView(this.getView());
                args.setControl(decimalEdit);
            } else if (property instanceof LargeTextProp || property instanceof MuliLangTextProp) {
                // 超长文本和多语文本使用页面上的固定字段，无需动态控件
            } else {
                TextEdit textEdit = new TextEdit();
                textEdit.setKey(name);
                textEdit.setView(this.getView());
                args.setControl(textEdit);
            }
        }

    }

    /**
     * Builds a person editor for query-backed fields, setting its person entity and list form by
     * base entity id; for any other base entity id both stay unset. Display and search properties
     * come from MethodUtil's "name" and "number" entries.
     */
    private void registerQueryPropEdit(OnGetControlArgs args, QueryProp property, String name) {
        String baseEntityId = property.getBaseEntityId();
        PersonEdit personEdit = new PersonEdit();
        if ("hrpi_employeef7query".equals(baseEntityId)) {
            personEdit.setPersonEntityName(EMPLOYEE);
            personEdit.setBillFormId("hrpi_employeef7querylist");
        } else if ("hrpi_depempf7query".equals(baseEntityId)) {
            personEdit.setPersonEntityName(DEPEMP);
            personEdit.setBillFormId("hrpi_depempf7querylist");
        } else if ("hrpi_personf7query".equals(baseEntityId)) {
            personEdit.setPersonEntityName(PERSON);
            personEdit.setBillFormId("hrpi_personf7querylist");
        }
        Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(property.getBaseEntityId());
        String personFieldName = (String) hrPersonMainProp.get("name");
        String personFieldNumber = (String) hrPersonMainProp.get("number");
        personEdit.setDisplayProp(personFieldName);
        personEdit.setEditSearchProp(personFieldNumber);
        personEdit.setListModel("list");
        personEdit.setKey(name);
        personEdit.setView(this.getView());
        args.setControl(personEdit);
    }

    /**
     * For non-query basedata fields, sets the "qan" flag to false on the control and on its editor
     * through a metadata update; query-backed person fields are left unchanged.
     */
    @Override
    public void afterCreateNewData(EventObject args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityNumber = (String) customParams.get("childentity");
        String fieldNumber = (String) customParams.get("fieldnumber");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
        String name = property.getName();
        if (property instanceof IBasedataField) {
            if (property instanceof QueryProp) {
                return;
            }
            Map<String, Object> prop = new HashMap<>(16);
            prop.put("qan", false);
            Map<String, Object> editor = new HashMap<>(16);
            editor.put("qan", false);
            prop.put("item", editor);
            this.getView().updateControlMetadata(name, prop);
        }

    }

    /**
     * Returns a clone of the form's entity type with the target field's dynamic property
     * registered on it. A failed clone is rethrown as a KDException, so the form cannot open
     * without its dynamic property.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        this.registDynamicProps(newMainType);
        args.setNewEntityType(newMainType);
    }

    /**
     * 构建默认值配置flexpanel
     *
     * @return FlexPanelAp
     */
    private FlexPanelAp createDynamicPanel(Map<String, Object> customParams, boolean setDefVal) {
        // Builds a panel with one FieldAp whose id and key are the target field's name and whose
        // caption is the localized "default value" text. The field metadata follows the property
        // kind, and when setDefVal is true the stored default is written into the model, converted
        // as that kind needs.
        String entityNumber = (String) customParams.get("childentity");
        String fieldNumber = (String) customParams.get("fieldnumber");
        String defVal = (String) customParams.get("defvalprop");
        // A dynamic default is not a fixed value, so it is cleared and no fixed editor shows the
        // expression.
        if (defVal != null && defVal.contains("$dynamicFlag_")) {
            defVal = "";
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("headAp");

        String name = property.getName();
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(name);
        fieldAp.setKey(name);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("默认值", HiesCommonRes.TemplateFieldDefValConfPlugin_8.resId(), "hrmp-hies-common")));
        fieldAp.setFireUpdEvt(true);
        IFormView view = this.getView();
        // Visibility is reset to the generated panel by default; the large-text and multilingual
        // branches below turn it around.
        if (view != null) {
            view.setVisible(true, KEY_FLEXPANELAP);
            view.setVisible(false, KEY_FLEXPANELAP2);
        }
        // 处理多基础资料类型
        if (property instanceof MulBasedataProp) {
            this.createMulBaseDataField(setDefVal, defVal, (MulBasedataProp) property, name, fieldAp);
            // 处理基础资料类型
        } else if (property instanceof BasedataProp) {
            if (property instanceof QueryProp) {
                this.createQueryPropField(setDefVal, defVal, (QueryProp) property, name, fieldAp);
            } else {
                this.createBaseDataField(setDefVal, defVal, (BasedataProp) property, name, fieldAp);
            }
            // 处理非下拉框类型
        } else if (!(property instanceof ComboProp) && !(property instanceof BooleanProp)) {
            if (property instanceof DateProp) {
                DateField dateField = new DateField();
                dateField.setKey(name);
                dateField.setId(name);
                dateField.setMustInput(true);
                fieldAp.setField(dateField);
                // Date values are stored as epoch milliseconds in text form; "0" becomes the
                // instant 1970-01-01T00:00Z. A non-numeric value throws NumberFormatException.
                if (setDefVal && StringUtils.isNotBlank(defVal)) {
                    this.getModel().setValue(name, new Date(Long.parseLong(defVal)));
                }

            } else if (property instanceof DateTimeProp) {
                DateTimeField dateTimeField = new DateTimeField();
                dateTimeField.setKey(name);
                dateTimeField.setId(name);
                dateTimeField.setMustInput(true);
                fieldAp.setField(dateTimeField);
                if (setDefVal && StringUtils.isNotBlank(defVal)) {
                    this.getModel().setValue(name, new Date(Long.parseLong(defVal)));
                }
            } else if (property instanceof TimeProp) {
                TimeField timeField = new TimeField();
                timeField.setKey(name);
                timeField.setId(name);
                timeField.setMustInput(true);
                fieldAp.setField(timeField);
                // Time, integer and decimal defaults are written as the stored string, even when
                // it is empty.
                if (setDefVal) {
                    this.getModel().setValue(name, defVal);
                }
            } else if (property instanceof IntegerProp) {
                IntegerField integerField = new IntegerField();
                integerField.setKey(name);
                integerField.setId(name);
                integerField.setMustInput(true);
                fieldAp.setField(integerField);
                if (setDefVal) {
                    this.getModel().setValue(name, defVal);
                }
            } else if (property instanceof DecimalProp) {
                DecimalField decimalField = new DecimalField();
                decimalField.setKey(name);
                decimalField.setId(name);
                decimalField.setMustInput(true);
                fieldAp.setField(decimalField);
                if (setDefVal) {
                    this.getModel().setValue(name, defVal);
                }
            } else if (property instanceof LargeTextProp) {
                // Large text uses the fixed largetextfield inside flexpanelap2; the person and
                // multilingual fields there are hidden, and the FieldAp gets no field metadata in
                // this branch.
                if (view != null) {
                    view.setVisible(false, KEY_FLEXPANELAP);
                    view.setVisible(true, KEY_FLEXPANELAP2);
                    view.setVisible(false, KEY_PERSONFIELD);
                    view.setVisible(false, KEY_MULILANGTEXTFIELD);
                    if (setDefVal) {
                        this.getModel().setValue(KEY_LARGETEXTFIELD, defVal);
                    }
                }
            } else if (property instanceof MuliLangTextProp) {
                if (view != null) {
                    this.getView().setVisible(false, KEY_FLEXPANELAP);
                    this.getView().setVisible(true, KEY_FLEXPANELAP2);
                    view.setVisible(false, KEY_PERSONFIELD);
                    this.getView().setVisible(false, KEY_LARGETEXTFIELD);
                    if (setDefVal && !ObjectUtils.isEmpty(defVal)) {
                        // Multilingual defaults are stored as JSON of a LocaleString and
                        // deserialized before being set.
                        this.getModel().setValue(KEY_MULILANGTEXTFIELD, SerializationUtils.fromJsonString(defVal, LocaleString.class));
                    }
                }
            } else {
                TextField textField = new TextField();
                textField.setKey(name);
                textField.setId(name);
                textField.setMustInput(true);
                fieldAp.setField(textField);
                // Plain text skips empty defaults, so the mandatory field starts blank.
                if (setDefVal && !ObjectUtils.isEmpty(defVal)) {
                    this.getModel().setValue(name, defVal);
                }

            }
        } else {
            // boolean 类型处理成是否下拉
            this.createComboField(setDefVal, defVal, property, name, fieldAp);
        }
        headPanelAp.getItems().add(fieldAp);
        return headPanelAp;
    }

    /**
     * Adds a mandatory basedata field for the same base entity; when loading, the stored default
     * is written as the id string, even if it is empty.
     */
    private void createBaseDataField(boolean setDefVal, String defVal, BasedataProp property, String name, FieldAp fieldAp) {
        BasedataField ba = new BasedataField();
        ba.setId(name);
        ba.setKey(name);
        ba.setBaseEntityId(property.getBaseEntityId());
        ba.setMustInput(true);
        fieldAp.setField(ba);
        if (setDefVal) {
            this.getModel().setValue(name, defVal);
        }
    }

    /**
     * Builds combo items: a boolean gets "1" (yes) and "0" (no), and a combo copies each value and
     * caption from the property's own items. A multi-select combo property gets a MulComboField.
     * The stored default is written whenever setDefVal is true.
     */
    private void createComboField(boolean setDefVal, String defVal, IDataEntityProperty property, String name, FieldAp fieldAp) {
        List<ComboItem> comboItemList;
        if (property instanceof BooleanProp) {
            comboItemList = Lists.newArrayListWithExpectedSize(2);
            ComboItem comboItem = new ComboItem();
            comboItem.setValue("1");
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("是", HiesCommonRes.TemplateFieldDefValConfPlugin_0.resId(), "hrmp-hies-common")));
            comboItemList.add(comboItem);
            ComboItem comboItem2 = new ComboItem();
            comboItem2.setValue("0");
            comboItem2.setCaption(new LocaleString(ResManager.loadKDString("否", HiesCommonRes.TemplateFieldDefValConfPlugin_1.resId(), "hrmp-hies-common")));
            comboItemList.add(comboItem2);
        } else {
            ComboProp comboProp = (ComboProp) property;
            List<ValueMapItem> valueMapItems = comboProp.getComboItems();
            comboItemList = Lists.newArrayListWithExpectedSize(valueMapItems.size());
            valueMapItems.forEach((valueMapItem) -> {
                ComboItem comboItem1 = new ComboItem();
                comboItem1.setValue(valueMapItem.getValue());
                comboItem1.setCaption(valueMapItem.getName());
                comboItemList.add(comboItem1);
            });
        }

        if (property instanceof MulComboProp) {
            MulComboField mulComboField = new MulComboField();
            mulComboField.setKey(name);
            mulComboField.setId(name);
            mulComboField.setItems(comboItemList);
            mulComboField.setMustInput(true);
            fieldAp.setField(mulComboField);
        } else {
            ComboField comboField = new ComboField();
            comboField.setKey(name);
            comboField.setId(name);
            comboField.setItems(comboItemList);
            comboField.setMustInput(true);
            fieldAp.setField(comboField);
        }
        if (setDefVal) {
            this.getModel().setValue(name, defVal);
        }
    }

    /**
     * Adds a person field with display, search and number properties from MethodUtil's map. Its
     * person entity name is chosen the same way as in registerQueryPropEdit.
     */
    private void createQueryPropField(boolean setDefVal, String defVal, QueryProp property, String name, FieldAp fieldAp) {
        Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(property.getBaseEntityId());
        String personFieldName = (String) hrPersonMainProp.get("name");
        String personFieldNumber = (String) hrPersonMainProp.get("number");
        PersonField personField = new PersonField();
        personField.setId(name);
        personField.setKey(name);
        personField.setDisplayProp(personFieldName);
        personField.setEditSearchProp(personFieldNumber);
        personField.setNumberProp(personFieldNumber);
        String baseEntityId = property.getBaseEntityId();
        if ("hrpi_employeef7query".equals(baseEntityId)) {
            personField.setPersonEntityName(EMPLOYEE);
        } else if ("hrpi_depempf7query".equals(baseEntityId)) {
            personField.setPersonEntityName(DEPEMP);
        } else if ("hrpi_personf7query".equals(baseEntityId)) {
            personField.setPersonEntityName(PERSON);
        }
        fieldAp.setField(personField);
        // A stored person default is a numeric id; "123" becomes 123L, and text that is not a
        // number throws NumberFormatException.
        if (setDefVal && StringUtils.isNotBlank(defVal)) {
            this.getModel().setValue(name, Long.valueOf(defVal));
        }
    }

    /**
     * Adds a mandatory multi-basedata field. A stored default is a comma-separated id list that is
     * loaded one id at a time; "101,102" gives two loads and a collection of two objects in that
     * order.
     */
    private void createMulBaseDataField(boolean setDefVal, String defVal, MulBasedataProp property, String name, FieldAp fieldAp) {
        MulBasedataField ba = new MulBasedataField();
        ba.setId(name);
        ba.setKey(name);
        ba.setBaseEntityId(property.getBaseEntityId());
        ba.setMustInput(true);
        fieldAp.setField(ba);
        if (setDefVal && StringUtils.isNotBlank(defVal)) {
            String[] ids = defVal.split(",");
            DynamicObjectCollection collection = new DynamicObjectCollection();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(property.getBaseEntityId());
            for (String tempId : ids) {
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle(tempId, dataEntityType);
                collection.add(dyn);
            }
            this.getModel().setValue(name, collection);
        }
    }

    /**
     * 动态注册属性
     */
    private void registerProperties(DynamicObjectType type, MulBasedataProp bdProp) {
        // Builds the row type of the multi-basedata collection: a Long primary key "pkid" and a
        // basedata property "fbasedataid" with reference id "fbasedataid_id", both shown and
        // searched by "name".
        String pkName = "pkid";
        DynamicSimpleProperty pkProp = new LongProp();
        pkProp.setName(pkName);
        pkProp.setPrimaryKey(true);
        pkProp.setAlias("F" + pkName);
        type.registerSimpleProperty(pkProp);
        BasedataProp baseProp = new BasedataProp();
        // The base entity id is set to the name of the loaded entity type, and that type is also
        // used as the property's complex type.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(bdProp.getBaseEntityId());
        baseProp.setBaseEntityId(dt.getName());
        baseProp.setAlias("FBasedataId");
        baseProp.setName("fbasedataid");
        baseProp.setDisplayProp("name");
        baseProp.setDisplayName(bdProp.getDisplayName());
        baseProp.setEditSearchProp("name");
        baseProp.setDbIgnore(true);
        baseProp.setComplexType(dt);
        String key_ref = "fbasedataid" + "_" + "id";
        DynamicSimpleProperty refIdProp = baseProp.createRefIDProp();
        refIdProp.setName(key_ref);
        refIdProp.setAlias("FBasedataId");
        refIdProp.setDbIgnore(false);
        baseProp.setRefIdProp(refIdProp);
        baseProp.setRefIdPropName(key_ref);
        type.registerComplexProperty(baseProp);
        type.registerSimpleProperty(refIdProp);

    }

    /**
     * Registers one non-persisted property on the cloned type under the target field's name,
     * matching the field's kind. Large text and multilingual text get nothing because fixed page
     * fields hold them, and any kind not listed falls back to a TextProp.
     */
    private void registDynamicProps(MainEntityType newMainType) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityNumber = (String) customParams.get("childentity");
        String fieldNumber = (String) customParams.get("fieldnumber");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
        String name = property.getName();
        // 处理多基础资料类型
        if (property instanceof MulBasedataProp) {
            this.registerMulBaseDataProp(newMainType, (MulBasedataProp) property, name);
            // 处理基础资料类型
        } else if (property instanceof BasedataProp) {
            if (property instanceof QueryProp) {
                registerQueryProp(newMainType, (QueryProp) property, name);
                return;
            } else {
                registerBaseDataProp(newMainType, (BasedataProp) property, name);
            }
            // 处理下拉框类型
        } else if (property instanceof ComboProp || property instanceof BooleanProp) {
            // Combo and boolean fields both become combo properties, which is why the boolean
            // editor uses "1"/"0" item values.
            if (property instanceof MulComboProp) {
                MulComboProp mulComboProp = new MulComboProp();
                mulComboProp.setName(name);
                mulComboProp.setDbIgnore(true);
                newMainType.registerSimpleProperty(mulComboProp);
            } else {
                ComboProp comboProp = new ComboProp();
                comboProp.setName(name);
                comboProp.setDbIgnore(true);
                newMainType.registerSimpleProperty(comboProp);
            }
        } else if (property instanceof DateProp) {
            DateProp dateProp = new DateProp();
            dateProp.setName(name);
            dateProp.setDbIgnore(true);
            newMainType.registerSimpleProperty(dateProp);
        } else if (property instanceof DateTimeProp) {
            DateTimeProp dateTimeProp = new DateTimeProp();
            dateTimeProp.setName(name);
            dateTimeProp.setDbIgnore(true);
            newMainType.registerSimpleProperty(dateTimeProp);
        } else if (property instanceof TimeProp) {
            TimeProp timeProp = new TimeProp();
            timeProp.setName(name);
            timeProp.setDbIgnore(true);
            newMainType.registerSimpleProperty(timeProp);
        } else if (property instanceof IntegerProp) {
            IntegerProp integerProp = new IntegerProp();
            integerProp.setName(name);
            integerProp.setDbIgnore(true);
            newMainType.registerSimpleProperty(integerProp);
        } else if (property instanceof DecimalProp) {
            DecimalProp decimalProp = new DecimalProp();
            decimalProp.setName(name);
            decimalProp.setDbIgnore(true);
            newMainType.registerSimpleProperty(decimalProp);
        } else if (property instanceof LargeTextProp || property instanceof MuliLangTextProp) {
            // 超长文本和多语文本使用页面上的固定字段，无需注册动态属性
        } else {
            TextProp textProp = new TextProp();
            textProp.setName(name);
            textProp.setDbIgnore(true);
            newMainType.registerSimpleProperty(textProp);
        }
    }

    // 注册多基础资料类型
    private void registerMulBaseDataProp(MainEntityType newMainType, MulBasedataProp property, String name) {
        // A multi-basedata value needs a collection property whose row type, named after the
        // field, holds the basedata reference; registerProperties fills that row type first.
        DynamicObjectType type = new DynamicObjectType(name);
        type.setDbIgnore(false);
        this.registerProperties(type, property);
        MulBasedataProp prop = new MulBasedataProp(name, type);
        prop.setDbIgnore(true);
        prop.setBaseEntityId(property.getBaseEntityId());
        prop.setName(name);
        prop.setDbIgnore(true);
        prop.setDisplayName(property.getDisplayName());
        prop.setGroupControl(false);
        newMainType.registerCollectionProperty(prop);
    }

    /**
     * "1" shows the fixed-value panel and hides the rule panel; any other value, including null,
     * does the opposite.
     */
    private void initFlexVisible() {
        String radioGroupValue = (String)this.getModel().getValue("radiogroupfield");
        if ("1".equals(radioGroupValue)) {
            this.getView().setVisible(Boolean.FALSE, "dataruleflex");
            this.getView().setVisible(Boolean.TRUE, "fixedvalueflex");
        } else {
            this.getView().setVisible(Boolean.FALSE, "fixedvalueflex");
            this.getView().setVisible(Boolean.TRUE, "dataruleflex");
        }

    }

    /**
     * Only changes to the radio group matter here; they swap which of the two panels is visible.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("radiogroupfield".equals(name)) {
            this.initFlexVisible();
        }
    }

    /**
     * 初始化函数配置子页面
     * @param appId                        业务应用
     * @param fields                       勾选的字段集合
     * @param functionExecuteServiceClassName 表达式执行类名
     * @param expr                         默认值表达式
     **/
    private void initFuncPageView(String appId,List<Map<String, Object>> fields, String functionExecuteServiceClassName, String expr) {
        // Opens the function template page inside "dataruleflex". Before that it makes every field
        // name a plain string and caches the placeholder maps and fieldMap that
        // dynamicDefValHandle reads on OK.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hies_functiontemplate");
        formShowParameter.getOpenStyle().setTargetKey("dataruleflex");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        if (fields != null) {
            Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(fields.size());
            Map<String, String> enumEntityNumMap = Maps.newHashMapWithExpectedSize(fields.size());
            for (Map<String, Object> map: fields) {
                Object nameObj = map.get("fieldName");
                String name;
                // 字段名称可能是字符串，也可能是多语文本对象
                if (nameObj instanceof String) {
                    name = (String) nameObj;
                } else {
                    LocaleString nameLocaleStr = SerializationUtils.fromJsonString(JSONObject.toJSONString(nameObj), LocaleString.class);
                    name = nameLocaleStr.getLocaleValue();
                }
                map.put( "fieldName",name);
                String number = (String) map.get("fieldNumber");
                String baseDataNum = (String) map.get("baseDataNum");
                // Only basedata ".name" and ".number" fields are mapped; "dept.name" from a
                // basedata entity is stored under "$dept.name$".
                if ((number.endsWith(".name") || number.endsWith(".number")) && HRStringUtils.isNotEmpty(baseDataNum)) {
                    baseDataMap.put("$" + number + "$", baseDataNum);
                }
                String enumEntityNum = (String) map.get("enumEntityNum");
                if (HRStringUtils.isNotEmpty(enumEntityNum)) {
                    enumEntityNumMap.put("$" + number + "$", enumEntityNum);
                }
            }
            this.getPageCache().put("baseDataMap", SerializationUtils.toJsonString(baseDataMap));
            this.getPageCache().put("enumEntityNumMap", SerializationUtils.toJsonString(enumEntityNumMap));
        }
        formShowParameter.setCustomParam("fields", fields);
        if (fields != null) {
            // The fields are keyed by alias; two fields with the same alias make Collectors.toMap
            // throw IllegalStateException.
            Map<String, Map<String, Object>> fieldMap = fields.stream().collect(Collectors.toMap((field) -> {
                return (String) field.get("fieldNumber");
            }, (field) -> {
                return field;
            }));
            this.getPageCache().put("fieldMapKey", SerializationUtils.toJsonString(fieldMap));
        }

        formShowParameter.setCustomParam("displayfunctiontext", expr);
        formShowParameter.setCustomParam("functionExecuteServiceClassName", functionExecuteServiceClassName);
        // The dialog's own "status" param is passed on to the sub-page.
        formShowParameter.setCustomParam("status", this.getView().getFormShowParameter().getCustomParam("status"));
        formShowParameter.setCustomParam("bizAppNumber",appId);
        this.getView().showForm(formShowParameter);
        // The page id is only known once showForm has run, so it is cached afterwards for
        // dynamicDefValHandle to find the sub-page.
        this.getPageCache().put("functionExecuteServiceClassName", functionExecuteServiceClassName);
        this.getPageCache().put("functionViewPageId", formShowParameter.getPageId());
    }

    /**
     * 获取校验参数（随机数据）
     * @param refFieldNums
     * @param fieldMap
     * @return 校验参数（随机数据）
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, Object> getDefaultValMap(List<String> refFieldNums, Map<String, Map<String, Object>> fieldMap) {
        // Returns one sample value per referenced field, picked by data type; a null or empty list
        // gives an empty map. Basedata ".id" references use the referenced entity's primary key
        // type, so "dept.id" on a Long-keyed entity gets a random long.
        if (refFieldNums != null && !refFieldNums.isEmpty()) {
            Map<String, Object> defaultValMap = Maps.newHashMapWithExpectedSize(16);
            for (String refFieldNum : refFieldNums) {
                Map<String,Object> field = fieldMap.get(refFieldNum);
                String type = (String)field.get("valueType");
                String baseDataNum = (String)field.get("baseDataNum");
                boolean isBaseData = HRStringUtils.isNotEmpty(baseDataNum) && refFieldNum.endsWith(".id");
                DataTypeEnum typeEnum;
                if (isBaseData) {
                    String idType = this.getBaseDataIdType(baseDataNum);
                    typeEnum = DataTypeEnum.of(idType);
                } else {
                    typeEnum = DataTypeEnum.of(type);
                }

                switch(typeEnum) {
                    case STRING:
                    case LOCALESTRING:
                        // String and multilingual references share one text sample, which keeps a
                        // STRING result type for pass-through expressions.
                        defaultValMap.put(refFieldNum, "stringTest");
                        break;
                    case DATETIME:
                        defaultValMap.put(refFieldNum, new Date());
                        break;
                    case INTEGER:
                        defaultValMap.put(refFieldNum, this.rand.nextInt());
                        break;
                    case LONG:
                        defaultValMap.put(refFieldNum, this.rand.nextLong());
                        break;
                    case BIGDECIMAL:
                        // The decimal sample is a Double, which getExecuteResultType maps back to
                        // BIGDECIMAL.
                        defaultValMap.put(refFieldNum, this.rand.nextDouble());
                        break;
                    case BOOLEAN:
                        // The boolean sample is a Boolean, so a boolean field's value keeps the
                        // BOOLEAN result type in the trial run.
                        defaultValMap.put(refFieldNum, Boolean.TRUE);
                        break;
                    // Types not listed get no sample value, so they are missing from the map.
                    default:
                        break;
                }
            }

            return defaultValMap;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * A primitive long or boxed Long key gives "long"; any other key type, such as String, gives
     * "string".
     */
    private String getBaseDataIdType(String baseDataNum) {
        Class<?> propertyType = EntityMetadataCache.getDataEntityType(baseDataNum).getPrimaryKey().getPropertyType();
        return propertyType != long.class && propertyType != Long.class ? "string" : "long";
    }

    /**
     * Maps the trial result to a DataTypeEnum key in the same vocabulary the target type uses.
     * Integer, Long, text, Boolean and Date map to their own kinds, and Double, Float and
     * BigDecimal all map to BIGDECIMAL. A null result or any other class gives null.
     */
    @ExcludeFromJacocoGeneratedReport
    private String getExecuteResultType(Object executeResult) {
        String type = null;
        if (executeResult instanceof Integer) {
            type = DataTypeEnum.INTEGER.getDataTypeKey();
        } else if (executeResult instanceof Long) {
            type = DataTypeEnum.LONG.getDataTypeKey();
        } else if (!(executeResult instanceof Double) && !(executeResult instanceof Float) && !(executeResult instanceof BigDecimal)) {
            if (executeResult instanceof CharSequence) {
                type = DataTypeEnum.STRING.getDataTypeKey();
            } else if (executeResult instanceof Boolean) {
                type = DataTypeEnum.BOOLEAN.getDataTypeKey();
            } else if (executeResult instanceof Date) {
                type = DataTypeEnum.DATETIME.getDataTypeKey();
            }
        } else {
            type = DataTypeEnum.BIGDECIMAL.getDataTypeKey();
        }

        return type;
    }
}
