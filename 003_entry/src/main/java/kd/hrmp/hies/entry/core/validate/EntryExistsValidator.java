/*
 * Resolves the basedata (F7) and administrative-division values in imported entry rows to real
 * record ids, and logs the cells it cannot resolve. validate works in phases. First,
 * addBaseDataWrap gathers every lookup value into one BaseDataWrapping per bill entity, basedata
 * entity and field. Next, each wrapping gets its controlled-permission ids from
 * setControlledBDPermTable and a single batched query from queryBaseDataByWrap, which fires plugin
 * events and stores grouped results in the shared BaseDataContainer. Last, checkBaseDataExists
 * looks up each cell in that container, writes the matched id and org back into the cell JSON or
 * logs an error, and config templates then get their default values. curBillData must be set
 * before any per-cell check, mainOrgValue is filled at the start of validate, and
 * allRefBdSelectedAtrr caches referenced attributes per entity across calls.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.enu.BaseInfoFormatEnum;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.BaseDataWrapping;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

import org.apache.commons.lang3.StringUtils;

/***
 *@description:基础资料存在性校验
 */
public final class EntryExistsValidator extends InnerEntryValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryExistsValidator.class);
    /**
     * Languages enabled for multi-language text; handleDynamicDefValue evaluates a multi-language
     * default formula once per entry in this list.
     */
    private final List<EnabledLang> enabledLang = ServiceFactory.getService(IInteService.class).getMultiLangEnabledLang();
    /**
     * Evaluates the default-value formulas of config templates in handleDynamicDefValue.
     */
    private FunctionSubPageService functionSubPageService = new FunctionSubPageService();
    /**
     * Bill currently being checked in step four; checkBaseDataExists and the admin-division branch
     * read its sheet name and start/end indices for error logs, so it is assigned before any cell
     * of that bill is checked.
     */
    private ImportBillData curBillData;
    /**
     * Managing-org id parsed from the org map at the main entity's main-org key; it is only
     * assigned when that map holds a value, and it is the fallback written as $useOrgId when a
     * field has no usable use-org.
     */
    private Long mainOrgValue;
    /**
     * Cache of entity name to field name to extra referenced attributes that must be selected;
     * addF7SelectFields fills it on the first use of each entity.
     */
    private Map<String, Map<String, Set<String>>> allRefBdSelectedAtrr = new HashMap<>();

    /***
     * 校验基础资料存在性
     *
     * @param billDataList {@link List}
     * @param importLog {@link ImportLog}
     * @return void
     * @description 校验基础资料存在性入口
     */
    @Override
    public void validate(final List<ImportBillData> billDataList, final ImportLog importLog) {

        // A null or empty list ends here, which also guarantees that billDataList.get(0) below has
        // an element.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }

        // Keyed by "billEntity&basedataEntity&field" (built in addBaseDataWrap), so each field of
        // each basedata entity is queried once no matter how many rows use it.
        final Map<String, BaseDataWrapping> baseDataWrappingMap = Maps.newHashMapWithExpectedSize(16);
        // 第二步：获取基础资料各种容器，包含基础资料、管控权限、数据规则、错误日志容器等
        final BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();

        // The import context supplies the entry field map walked in both passes, plus each field's
        // main-property names and basedata format.
        final EntryImportContext importContext = getDataValidateParams().getImportStarter().getImportContext();
        // 模板默认值
        final JSONObject tplFieldDefValue = getDataValidateParams().getTplFieldDefValue();
        LOGGER.info("EntryExistsValidator.validate_tplFieldDefValue:{}", tplFieldDefValue);
        // 组织参数
        final Map<String, Object> orgMap = getDataValidateParams().getOrgMap();
        // The first bill's main entity is used for every bill, so all bills in the list are
        // treated as the same entity type.
        final MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billDataList.get(0).getMainEntityId());
        // 管理组织
        final Object org = orgMap.get(entityType.getMainOrg());
        if (Objects.nonNull(org)) {
            // The org value may arrive as a number or a string, so it goes through String.valueOf
            // before parsing; for example "100001" becomes 100001L.
            mainOrgValue = Long.parseLong(String.valueOf(org));
        }

        // 第一步：先从基础资料收集器收集基础资料条件值，把所有的值都收集好，再进行一次性查询，提升性能
        billDataList.forEach(
            billData ->
                billData
                    .getData()
                    .forEach(
                        (key, dataJson) -> {
                            // Step one walks every row of every bill against every entry field and
                            // skips null cells; a single basedata cell holds one JSON object,
                            // while a multi-basedata cell holds an array whose elements are each
                            // collected on their own.
                            final Collection<IDataEntityProperty> properties = importContext.getEntryAllFields().values();
                            for (final IDataEntityProperty property : properties) {
                                if (((JSONObject) dataJson).get(property.getName()) == null) {
                                    continue;
                                }
                                if (property instanceof BasedataProp) {
                                    addBaseDataWrap(
                                        baseDataWrappingMap,
                                        (JSONObject) dataJson,
                                        ((JSONObject) dataJson).getJSONObject(property.getName()),
                                        entityType,
                                        property);
                                } else if (property instanceof MulBasedataProp) {
                                    ((JSONObject) dataJson)
                                        .getJSONArray(property.getName())
                                        .forEach(
                                            dataTemp ->
                                                addBaseDataWrap(
                                                    baseDataWrappingMap,
                                                    (JSONObject) dataJson,
                                                    (JSONObject) dataTemp,
                                                    entityType,
                                                    property));
                                }
                            }
                        }));

        // 第三步：一次性查询基础资料+查询管控权限组织基础资料
        final Collection<BaseDataWrapping> baseDataWrappingCollection = baseDataWrappingMap.values();
        // The comparator Boolean.compare(o2OrgProp, o1OrgProp) puts organisation fields first:
        // with o1 an OrgProp and o2 not, it returns compare(false, true) = -1, so o1 sorts ahead;
        // forEachOrdered keeps this order while querying.
        baseDataWrappingCollection.stream()
            .sorted(
                (o1, o2) -> {
                    final boolean o1OrgProp = o1.getProp() instanceof OrgProp;
                    final boolean o2OrgProp = o2.getProp() instanceof OrgProp;
                    return Boolean.compare(o2OrgProp, o1OrgProp);
                })
            .forEachOrdered(
                baseDataWrapping -> {
                    // For each wrapping, the use-org permission ids are computed before its
                    // records are queried and grouped, so both are in the container by the time
                    // step four runs.
                    setControlledBDPermTable(baseDataContainer, baseDataWrapping);
                    queryBaseDataByWrap(billDataList, baseDataContainer, importContext, baseDataWrapping);
                });

        // 第四步：遍历数据，取值检验，获取每个字段的属性
        billDataList.forEach(
            billData -> {
                // Assigned before the bill's rows are walked, because the error writers below and
                // in checkBaseDataExists take the sheet and index range from this field.
                this.curBillData = billData;
                billData
                    .getData()
                    .forEach(
                        (key, value) -> {
                            // Each row value is used as a JSONObject, the same form step one read
                            // it in.
                            final JSONObject data = (JSONObject) value;
                            final Collection<IDataEntityProperty> properties =
                                importContext.getEntryAllFields().values();
                            for (final IDataEntityProperty property : properties) {
                                final Object propValue = data.get(property.getName());
                                // The same single/multiple dispatch as step one, now resolving
                                // each collected value against the container instead of collecting
                                // it.
                                if (property instanceof BasedataProp && propValue != null) {
                                    final JSONObject baseDataJson = data.getJSONObject(property.getName());
                                    checkBaseDataExists(
                                        importLog, baseDataContainer, (BasedataProp) property, baseDataJson);
                                } else if (property instanceof MulBasedataProp && propValue != null) {
                                    data.getJSONArray(property.getName())
                                        .forEach(
                                            dataTemp ->
                                                checkBaseDataExists(
                                                    importLog,
                                                    baseDataContainer,
                                                    (MulBasedataProp) property,
                                                    (JSONObject) dataTemp));
                                } else if (property instanceof AdminDivisionProp && propValue != null) {
                                    // 取到的值是行政区域的名字/编号，需要进行处理
                                    Map<String, Long> adminDivisionMap =
                                        getDataValidateParams().getBaseDataContainer().getAdminDivisionMap();
                                    // When the container has no division map yet, one is built
                                    // from bd_admindivision, keyed by country name plus "/" plus
                                    // the full name with underscores turned into slashes; for
                                    // example country "C" and full name "P_S" give "C/P/S". When
                                    // two divisions give the same key, the first one is kept.
                                    if (adminDivisionMap.size() == 0) {
                                        // The default filters follow the import's
                                        // allow-disabled-data setting, so disabled divisions are
                                        // included only when that setting allows them.
                                        final List<QFilter> qFilters =
                                            ImportServiceHelper.getDefaultQFilter(
                                                "bd_admindivision",
                                                getDataValidateParams().isAllowDisableData());
                                        final DynamicObjectCollection collection =
                                            new HRBaseServiceHelper("bd_admindivision")
                                                .queryOriginalCollection(
                                                    "id,fullname,country.name",
                                                    qFilters.toArray(new QFilter[0]));
                                        // 国家名称/行政区域全称 -> id
                                        adminDivisionMap =
                                            collection.stream()
                                                .collect(
                                                    Collectors.toMap(
                                                        dy ->
                                                            dy.getString(2)
                                                                + "/"
                                                                + dy.getString(1).replace("_", "/"),
                                                        dy -> dy.getLong(0),
                                                        (x1, x2) -> x1));
                                    }
                                    // A matching name is rewritten as "name##id", for example
                                    // "C/P/S##1001". Otherwise, the value is logged as error 5
                                    // unless it is a positive integer that is already a known
                                    // division id. Because of the short-circuit ||, Long.valueOf
                                    // only runs after the digit pattern has matched, so text such
                                    // as "abc" is never parsed.
                                    if (adminDivisionMap.get(propValue) != null) {
                                        // 赋值的是名字##Id
                                        data.put(property.getName(), propValue + "##" + adminDivisionMap.get(propValue));
                                    } else if (!Pattern.compile("^[1-9]\\d*$")
                                        .matcher(String.valueOf(propValue))
                                        .matches()
                                        || !adminDivisionMap.containsValue(
                                        Long.valueOf(String.valueOf(propValue)))) {
                                        // The error cell is located from the field name, and the
                                        // row number comes from the row's own $excelIndex rather
                                        // than from the bill's start index.
                                        final String cellIndex = getCellIndex(property.getName());
                                        DataValidateServiceHelper.writeRowErrorLog(
                                            5,
                                            importLog,
                                            curBillData.getSheetName(),
                                            curBillData.getStartIndex(),
                                            curBillData.getEndIndex(),
                                            data.getIntValue("$excelIndex"),
                                            cellIndex,
                                            getCellName(cellIndex),
                                            propValue);
                                    }
                                }

                                // 配置型模板需处理模板默认值
                                if ("config".equals(importContext.getTplType())) {
                                    // For config templates, the defaults for this row key are
                                    // applied inside the field loop, after that field's check.
                                    handleDefValue(tplFieldDefValue, key, data, entityType.getAllFields());
                                }
                            }
                        });
            });
    }

    /***
     * 查询基础资料
     *
     * @param billDataList {@link List}
     * @param baseDataContainer {@link BaseDataContainer}
     * @param importContext {@link EntryImportContext}
     * @param baseDataWrapping {@link BaseDataWrapping}
     * @return void
     * @description 查询基础资料
     */
    private void queryBaseDataByWrap(
        final List<ImportBillData> billDataList, final BaseDataContainer baseDataContainer, final EntryImportContext importContext,
        final BaseDataWrapping baseDataWrapping) {

        // Main entity, basedata entity and field form the same triple under which the container
        // stores this wrapping's results and data-rule permissions.
        final String baseDataEntityNum = baseDataWrapping.getBaseDataEntityNum();
        final String mainEntityNum = baseDataWrapping.getEntityType().getName();
        final String fieldNum = baseDataWrapping.getProp().getName();

        // A null filter array means the wrapping has nothing to search for, so no query runs and
        // nothing is stored for it.
        QFilter[] qFilters = baseDataWrapping.getQFiltrs(baseDataContainer);
        if (qFilters == null) {
            return;
        }

        // The beforeQueryRefBd event carries the filters, select fields, bill rows and source
        // conditions, so plugins can change the query; the filters and select fields are read back
        // from args after the event.
        final BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs(importContext);
        args.setBaseDataName(baseDataEntityNum);
        args.setEntityId(mainEntityNum);
        args.setFieldId(fieldNum);
        args.setFilters(qFilters);
        args.setSelectFields(baseDataWrapping.getSelectFields());
        args.setBillDataList(billDataList);
        // 设置来源条件
        args.setSourceCondition(baseDataWrapping.getSourceCondition());
        args.setImportInvoke(true);
        MethodUtil.printQfilters(qFilters, "entry_beforeQueryRefBdEventArgs_" + baseDataEntityNum + "_qFilters");
        HREntryImpPluginEngine.fireImptPluginEvent(
            getDataValidateParams().getImportStarter(), "beforeQueryRefBd", args);
        qFilters = args.getFilters();
        final QFilter bdRefPermQFilters = baseDataWrapping.getBDRefPermQFilters();
        final Set<String> selectFields = args.getSelectFields();

        LOGGER.info(
            "EntryExistsValidator_selectFields:{},BaseDataEntityNum:{}",
            selectFields,
            baseDataWrapping.getBaseDataEntityNum());
        // Fields implementing IQueryProp are read through queryHrPersonF7. For the other fields,
        // names that the basedata entity lacks are first removed from the select list, and then a
        // plain dataset query runs.
        final boolean isQueryProp = baseDataWrapping.getProp() instanceof IQueryProp;
        DataSet resultDataSet;
        if (isQueryProp) {
            // 通过跨库查询的，需要走自定义的查询
            resultDataSet = queryHrPersonF7(baseDataEntityNum, selectFields, qFilters);
        } else {
            final Set<String> collect =
                MethodUtil.filterNotExistField(selectFields, baseDataWrapping.getBaseDataEntityNum());
            resultDataSet =
                new HRBaseServiceHelper(baseDataEntityNum)
                    .queryDataSet(
                        "EntryExistsValidator_validate()", String.join(",", collect), qFilters);
            LOGGER.info("EntryExistsValidator_filterNotExistField_collect:{}", collect);
        }
        // The data-rule permission set is computed only once per main entity, basedata entity and
        // field, and only when the wrapping supplies a permission filter.
        if (bdRefPermQFilters != null
            && baseDataContainer.getDataRulePermBasedata(mainEntityNum, baseDataEntityNum, fieldNum) == null) {
            MethodUtil.printQfilters(
                new QFilter[] {bdRefPermQFilters}, "bdRefPermQFilters_" + baseDataEntityNum + "_" + baseDataWrapping.getProp().getName());
            // The filter runs on a copy, so resultDataSet itself can still be iterated below to
            // collect ids; the permitted id set is stored even when it is empty.
            final DataSet dataSet = resultDataSet.copy().filter(bdRefPermQFilters.toString());
            final Set<Long> hasPermId = Sets.newHashSetWithExpectedSize(16);
            while (dataSet.hasNext()) {
                final Row next = dataSet.next();
                hasPermId.add(next.getLong("id"));
            }
            dataSet.close();
            baseDataContainer.addDataRulePermBasedata(mainEntityNum, baseDataEntityNum, fieldNum, hasPermId);
        }

        // 获取结果标的所有Id，再进行一次性数据库查询
        final Set<Object> ids = Sets.newHashSetWithExpectedSize(16);
        // The ids go into a Set, so a record returned more than once is loaded only once.
        while (resultDataSet.hasNext()) {
            final Row next = resultDataSet.next();
            ids.add(next.get("id"));
        }
        if (ids.size() > 0) {

            // Full objects are loaded by id into a sub-type built from the wrapping's own select
            // fields, not from the plugin-adjusted set.
            DynamicObjectType type =
                EntityMetadataCache.getSubDataEntityType(baseDataEntityNum, baseDataWrapping.getSelectFields());
            DynamicObject[] dynamicObjects = BusinessDataReader.load(ids.toArray(), type, true);
            // The AfterQueryRefBd event lets plugins replace the loaded objects; a null result
            // from it leaves this field with no stored groups, so its cells are reported as not
            // found.
            final AfterQueryRefBdEventArgs afterArgs = new AfterQueryRefBdEventArgs(importContext);
            afterArgs.setBaseDataName(baseDataEntityNum);
            afterArgs.setDatas(dynamicObjects);
            afterArgs.setImportInvoke(true);
            HREntryImpPluginEngine.fireImptPluginEvent(
                getDataValidateParams().getImportStarter(), "AfterQueryRefBd", afterArgs);
            dynamicObjects = afterArgs.getDatas();
            if (dynamicObjects != null) {
                // 一次性拿到资料后、循环存入容器中、且相同条件只存一份，后续取出来只需要取Dy对象出来
                final Map<String, Map<String, Object>> bdFieldMainPropName =
                    importContext.getBdFieldMainPropName();
                final Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(fieldNum);
                final String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext, fieldNum);
                // Query props get a custom key from the wrapping and other fields get an empty
                // string; getPutWhereKey combines it with the basedata format and main-property
                // names to compute each object's lookup key.
                String customKey = isQueryProp ? baseDataWrapping.getHRControlQueryKey("") : "";
                // Records that share a lookup key, such as two records with the same name under
                // the name format, end up in one list; checkBaseDataExists treats a list of more
                // than one as ambiguous.
                Arrays.stream(dynamicObjects)
                    .collect(Collectors.groupingBy(dy -> getPutWhereKey(dy, customKey, baseDataFormat, fieldMainPropName)))
                    .forEach(
                        (key, value) -> {
                            // 存放基础资料对象Dy
                            baseDataContainer.addBaseDataDy(mainEntityNum, baseDataEntityNum, fieldNum, key, value);
                            // Every id in a group points to the whole group, so a lookup by id
                            // returns the same candidates as the lookup by key.
                            value.forEach(dy -> baseDataContainer.setBasedataIdTable(baseDataEntityNum, dy.get("id"), value));
                        });
            }
        }
        // The main dataset is closed only after both the permission copy and the id loop have read
        // from it.
        resultDataSet.close();
    }

    /***
     * 设置管控权限组织的基础资料id集合
     *
     * @param baseDataContainer {@link BaseDataContainer}
     * @param baseDataWrapping {@link BaseDataWrapping}
     * @return void
     * @description 设置管控权限组织的基础资料id集合
     */
    private void setControlledBDPermTable(
        final BaseDataContainer baseDataContainer, final BaseDataWrapping baseDataWrapping) {
        // 只有管控的时候，才需要计算每一个使用组织的管控权限范围
        if (baseDataWrapping.isBaseDataCtrl()) {

            // 基础资料的使用组织，按使用组织维度进行计算
            final Set<Object> useOrgValueSet = baseDataWrapping.getUseOrgValue();
            LOGGER.info(
                "EntryExistsValidator_getControlledBDPerm(),BaseDataEntityNum:{},useOrgValueSet:{}",
                baseDataWrapping.getBaseDataEntityNum(),
                useOrgValueSet);
            // A wrapping with no recorded use-org values needs no permission table.
            if (useOrgValueSet == null || useOrgValueSet.size() == 0) {
                return;
            }

            // Each use-org value is handled on its own, and a return inside this lambda only moves
            // on to the next value.
            useOrgValueSet.forEach(
                useOrgValue -> {
                    // A null org becomes a null string, so the blank checks below handle null and
                    // empty values the same way.
                    final String useOrgValueTemp =
                        useOrgValue == null ? null : String.valueOf(useOrgValue);
                    // A blank org with a known org field key takes the "all permitted orgs" path;
                    // a blank org without a key is skipped.
                    if (StringUtils.isBlank(useOrgValueTemp)
                        && StringUtils.isNotBlank(baseDataWrapping.getUseOrgFieldKey())) {
                        // 未指定组织，则取有权限的所有组织，再批量查询基础资料id
                        final QFilter dataRuleForBdProp =
                            DataValidateServiceHelper.getDataRuleForBdProp(
                                baseDataWrapping.getEntityType().getName(),
                                baseDataWrapping.getEntityType().getAppId(),
                                baseDataWrapping.getUseOrgFieldKey(),
                                "47150e89000000ac");
                        // A null data rule means the user is unrestricted, so no permission table
                        // is stored and ambiguous matches later cannot be narrowed by permission.
                        if (dataRuleForBdProp == null) {
                            // 无数据规则限制，即拥有全部权限
                            LOGGER.info("EntryExistsValidator_getControlledBDPerm()_has all perm");
                            return;
                        }
                        // Collects the ids of every organisation that the data rule allows for the
                        // use-org field.
                        final DataSet dataSet =
                            new HRBaseServiceHelper("bos_org")
                                .queryDataSet(
                                    "EntryExistsValidator.setControlledBDPermTable", "id", new QFilter[] {dataRuleForBdProp});
                        final List<Long> orgID = Lists.newArrayListWithExpectedSize(16);
                        while (dataSet.hasNext()) {
                            orgID.add(dataSet.next().getLong(0));
                        }
                        dataSet.close();
                        // The basedata filter built for all those orgs is queried once; the
                        // resulting ids are stored under the current user id instead of an org id.
                        final QFilter baseDataQFilter =
                            DataValidateServiceHelper.getBaseDataQFilter(
                                baseDataWrapping.getBaseDataEntityNum(), orgID, true);
                        DynamicObject[] results = new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum())
                            .queryOriginalArray("id", new QFilter[]{baseDataQFilter});
                        final List<Long> collect = Arrays.stream(results).map(dy->dy.getLong("id")).collect(Collectors.toList());
                        final long currUserId = RequestContext.get().getCurrUserId();
                        baseDataContainer.setControlledBDPermTable(
                            baseDataWrapping.getBaseDataEntityNum(), currUserId, collect);
                        LOGGER.info(
                            "EntryExistsValidator_setControlledBDPermTable(),BaseDataEntityNum:{},currUserId:{},results:{}",
                            baseDataWrapping.getBaseDataEntityNum(),
                            currUserId,
                            collect);
                        return;
                    } else if (StringUtils.isBlank(useOrgValueTemp)) {
                        return;
                    }

                    // Org id 0 means no org, and a cached table means this org was already
                    // computed by an earlier wrapping or bill, so each org is queried at most once
                    // per container.
                    final Long id = Long.valueOf(useOrgValueTemp);
                    if (id == 0
                        || baseDataContainer.getControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), id)
                        != null) {
                        return;
                    }
                    // 获取该使用组织下所有有权限的基础资料Id
                    final QFilter baseDataQFilter =
                        (QFilter)
                            DispatchServiceHelper.invokeBOSService(
                                "bos",
                                "IBaseDataService",
                                "getBaseDataFilter",
                                new Object[] {baseDataWrapping.getBaseDataEntityNum(), id});
                    // The filter comes from the platform's getBaseDataFilter service for this
                    // entity and org, and only the ids of the records it admits are read.
                    LOGGER.info(
                        "EntryExistsValidator_getControlledBDPerm(),BaseDataEntityNum:{},baseDataQFilter:{}",
                        baseDataWrapping.getBaseDataEntityNum(),
                        baseDataQFilter);
                    DynamicObject[] results = new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum())
                        .queryOriginalArray("id", new QFilter[]{baseDataQFilter});
                    final List<Long> collect =
                        Arrays.stream(results).map(dy -> dy.getLong("id")).collect(Collectors.toList());
                    // An empty list is replaced by the sentinel -2, meaning the org has no
                    // permitted records. This keeps the cache entry non-null, so the check above
                    // skips the query next time for this org. It also passes the size() > 0
                    // test in checkBaseDataExists, but no real id matches -2, so an ambiguous
                    // match there still ends in error 6.
                    if (collect.size() == 0) {
                        // 查不到时放入-2，表示无权限
                        collect.add(-2L);
                    }
                    // The list stored here is what checkBaseDataExists reads back with
                    // getControlledBDPermTable for the same entity and org.
                    baseDataContainer.setControlledBDPermTable(
                        baseDataWrapping.getBaseDataEntityNum(), id, collect);
                    LOGGER.info(
                        "EntryExistsValidator_getControlledBDPerm(),BaseDataEntityNum:{},useOrg:{},results:{}",
                        baseDataWrapping.getBaseDataEntityNum(),
                        id,
                        collect);
                });
        }
    }

    /***
     * 判断基础资料是否存在容器中
     * 匹配成功时会把基础资料id等信息写回基础资料Json
     *
     * @param importLog {@link ImportLog} 日志对象
     * @param baseDataContainer {@link BaseDataContainer} 基础资料存放容器
     * @param property {@link IBasedataField} 基础资料字段类型：单选、多选
     * @param baseDataJson {@link JSONObject} 一条基础资料字段，{"id": "id","name": "名称","$basedataentity": "商品","$basedataFieldKey": "商品：名称"}
     * @return void
     * @description 判断基础资料是否存在容器中
     */
    private void checkBaseDataExists(
        final ImportLog importLog, final BaseDataContainer baseDataContainer,
        final IBasedataField property, final JSONObject baseDataJson) {

        // The field's main-property names and basedata format must be the same ones used when
        // collecting and grouping, or the key built here would not match the stored group.
        final EntryImportContext importContext = getDataValidateParams().getImportStarter().getImportContext();
        final Map<String, Map<String, Object>> bdFieldMainPropName = importContext.getBdFieldMainPropName();
        final Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(property.getName());
        // 获取基础资料格式(编号格式、名称格式)
        final String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext, property.getName());
        // 直接获取该基础资料某个字段的值，作为基础资料容器中的条件
        final Object putWhereKey = getPutWhereKey(baseDataJson, baseDataFormat, fieldMainPropName);

        // A cell that yields no lookup key is skipped without any error.
        if (putWhereKey == null) {
            return;
        }
        // $basedataentity was written onto this cell JSON by addBaseDataWrap; it is blank for a
        // dynamic-type field whose type column was empty.
        final String baseDataEntityId = baseDataJson.getString("$basedataentity");
        // 直接从读取到的基础资料容器（存储了批量读取的所有基础资料）中取出来
        final List<DynamicObject> baseDataDys =
            baseDataContainer.getBaseDataDy(importContext.getEntityType().getName(), baseDataEntityId, property.getName(), putWhereKey);
        // Errors in this method report the bill's start index as the row, not the cell's
        // $excelIndex.
        final int rowIndex = curBillData.getStartIndex();
        // 取输入的基础资料字段名称，有多字段存储的F7，转换成其中一个字段key来定义
        final String fieldKey = getFieldKey(property.getName(), baseDataFormat, fieldMainPropName);

        // There are three outcomes: no group logs an error, more than one candidate tries the
        // permission filter, and otherwise the single candidate is written into the cell.
        if (baseDataDys == null) {
            // A dynamic-type field with no type is reported as error 30 on its type column,
            // because no basedata entity could be chosen; any other miss is reported as error 5 on
            // the value column together with the key.
            if (property instanceof ItemClassProp && (StringUtils.isBlank(baseDataEntityId))) {
                // 对于动态基础资料，直接报另一个错
                final String cellIndex = getCellIndex(((ItemClassProp) property).getTypePropName());
                DataValidateServiceHelper.writeRowErrorLog(
                    30,
                    importLog,
                    curBillData.getSheetName(),
                    curBillData.getStartIndex(),
                    curBillData.getEndIndex(),
                    rowIndex,
                    cellIndex,
                    getCellName(cellIndex));
            } else {
                // 基础资料不存在
                final String cellIndex = getCellIndex(fieldKey);
                DataValidateServiceHelper.writeRowErrorLog(
                    5,
                    importLog,
                    curBillData.getSheetName(),
                    curBillData.getStartIndex(),
                    curBillData.getEndIndex(),
                    rowIndex,
                    cellIndex,
                    getCellName(cellIndex),
                    putWhereKey);
            }
        } else if (baseDataDys.size() > 1) {
            // 匹配到多条时，管控的基础资料按使用组织的管控权限过滤
            if (BaseDataServiceHelper.checkBaseDataCtrl(baseDataEntityId)) {
                // 根据「使用组织」匹配符合「使用组织」的基础资料
                final Map<String, Object> orgMap = getDataValidateParams().getOrgMap();
                // 使用组织
                final String useOrgKey = property.getOrgProp();
                // When there are several candidates, only a controlled basedata entity can be
                // narrowed. The use-org comes from the field's org property, and a null or 0 value
                // falls back to mainOrgValue, which is also written into the cell as $useOrgId.
                Object useOrgId = orgMap.get(useOrgKey);
                if (useOrgId == null || Long.parseLong(String.valueOf(useOrgId)) == 0) {
                    // 若该物理属性无对应值则用主实体的管理组织
                    baseDataJson.put("$useOrgId", mainOrgValue);
                    useOrgId = mainOrgValue;
                } else {
                    baseDataJson.put("$useOrgId", Long.parseLong(String.valueOf(useOrgId)));
                }

                // The permission table is looked up by the basedata entity and use-org id, and
                // setControlledBDPermTable filled it for that same pair.
                final List<Long> controlledBDPermTable =
                    useOrgId == null
                        ? null
                        : baseDataContainer.getControlledBDPermTable(baseDataEntityId, Long.parseLong(String.valueOf(useOrgId)));
                // For example, if three records share the name "Pen" and only id 7 is in the
                // table, the filtered list holds one record and it is assigned; zero or two or
                // more permitted records fall through to error 6.
                if (controlledBDPermTable != null && controlledBDPermTable.size() > 0) {
                    final List<DynamicObject> collect =
                        baseDataDys.stream()
                            .filter(dy -> controlledBDPermTable.contains(dy.getLong("id")))
                            .collect(Collectors.toList());
                    if (collect.size() == 1) {
                        // 有权限的基础资料仅有一个，直接赋值
                        setBaseDataF7Json(
                            property, baseDataJson, baseDataEntityId, collect, fieldKey);
                        return;
                    }
                }
            }

            // Error 6 is reached for every ambiguous match that the permission filter could not
            // reduce to exactly one record, including entities that are not controlled.
            final String cellIndex = getCellIndex(fieldKey);
            DataValidateServiceHelper.writeRowErrorLog(
                6,
                importLog,
                curBillData.getSheetName(),
                rowIndex,
                curBillData.getEndIndex(),
                rowIndex,
                cellIndex,
                getCellName(cellIndex),
                putWhereKey);
        } else {
            // 唯一匹配，直接赋值即可
            setBaseDataF7Json(property, baseDataJson, baseDataEntityId, baseDataDys, fieldKey);
        }
    }

    /***
     * 赋值F7对象
     *
     * @param property {@link IBasedataField}
     * @param baseDataJson {@link JSONObject}
     * @param baseEntityId 基础资料实体
     * @param baseDataDys {@link List}取第一个
     * @param fieldKey {@link String}
     * @return void
     * @description 赋值F7对象
     */
    private void setBaseDataF7Json(
        final IBasedataField property, final JSONObject baseDataJson, final String baseEntityId,
        final List<DynamicObject> baseDataDys, final String fieldKey) {
        // 基础资料的实体id
        baseDataJson.put("$basedataentity", baseEntityId);
        // Only the first record's id is used, so the caller must pass exactly the record that was
        // chosen.
        baseDataJson.put("id", baseDataDys.get(0).get("id"));
        // 基础资料字段行标-用来存储赋值
        baseDataJson.put("$basedataFieldKey", fieldKey);
        // 使用组织，没有则取管理组织
        final Map<String, Object> orgMap = getDataValidateParams().getOrgMap();
        // Same use-org rule as in checkBaseDataExists: a null or 0 value in the org map falls back
        // to mainOrgValue. In this method a present value is stored as-is rather than parsed to a
        // Long.
        final String useOrgKey = property.getOrgProp();
        final Object useOrgId = orgMap.get(useOrgKey);
        if (useOrgId == null || Long.parseLong(String.valueOf(useOrgId)) == 0) {
            baseDataJson.put("$useOrgId", mainOrgValue);
        } else {
            baseDataJson.put("$useOrgId", useOrgId);
        }
    }

    /***
     * 添加或者修改底层类包装、存储到基础资料容器内
     *
     * @param baseDataWrappingMap {@link Map} 基础资料容器
     * @param rowJson {@link JSONObject} 每一行的整个对象数据、根据excel-index来的
     * @param svalueJson {@link JSONObject} 基础资料字段，{"id": "id","name": "名称","$basedataentity": "商品","$basedataFieldKey": "商品：名称"}
     * @param entityType {@link MainEntityType} 单据元数据类型
     * @param property {@link IDataEntityProperty} 实际的字段属性
     * @return void
     * @description 处理基础资料底层类包装、存储到基础资料容器内
     */
    private void addBaseDataWrap(
        final Map<String, BaseDataWrapping> baseDataWrappingMap, final JSONObject rowJson, final JSONObject svalueJson,
        final MainEntityType entityType, final IDataEntityProperty property) {
        // This works on a clone, so removing the name key below does not change the row's JSON.
        // $basedataentity is written to the original below because checkBaseDataExists reads it
        // from there.
        final JSONObject valueJson = svalueJson.clone();
        // Maps the format codes "number" and "name" to this field's actual number and name
        // property names on the basedata entity.
        final Map<String, Map<String, Object>> bdFieldMainPropName =
            getDataValidateParams().getImportStarter().getImportContext().getBdFieldMainPropName();
        final Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(property.getName());

        // 获取基础资料格式
        final EntryImportContext importContext = getDataValidateParams().getImportStarter().getImportContext();
        final String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext, property.getName());
        // 编号格式且编号字段与名称字段不同时，移除名称字段的值，只按编号匹配
        if (BaseInfoFormatEnum.NUMBER.getCode().equalsIgnoreCase(baseDataFormat)
            && !fieldMainPropName.get(BaseInfoFormatEnum.NUMBER.getCode()).equals(fieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()))) {
            // For example, with the number format and number and name props "number"/"name",
            // {"number":"A01","name":"Pen"} becomes {"number":"A01"}, so the where key and
            // condition rely on the number alone.
            valueJson.remove(fieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()));
        }
        // A cell left empty after that removal adds no lookup, so checkBaseDataExists will find no
        // group for it later.
        if (valueJson.isEmpty()) {
            return;
        }

        final Map<String, Object> orgMap = getDataValidateParams().getOrgMap();

        // Ordinary fields keep their declared basedata entity, while dynamic-type fields pick
        // theirs from the row's type column.
        final String baseEntityId = handleMulClassBD(rowJson, entityType, property);
        svalueJson.put("$basedataentity", baseEntityId);
        // A blank entity means a dynamic-type field with no type; no wrapping is made, and
        // checkBaseDataExists reports error 30 for it.
        if (StringUtils.isBlank(baseEntityId)) {
            return;
        }

        // 基础资料维度 = 单据实体 + 基础资料实体+ 基础资料字段
        final String bdkey = entityType.getName() + '&' + baseEntityId + '&' + property.getName();
        // bdkey joins bill entity, basedata entity and field, for example "bill&material&fieldA",
        // so different fields pointing to the same basedata entity get separate wrappings.
        BaseDataWrapping baseDataWrapping = baseDataWrappingMap.get(bdkey);

        // Existing wrapping: this row's value is added under its where key, and an equal key
        // replaces the earlier value json, so repeated values such as the same name on many rows
        // give one condition entry.
        if (baseDataWrapping != null) {
            // 添加筛选条件
            baseDataWrapping.getWhereMap().put(getPutWhereKey(valueJson, baseDataFormat, fieldMainPropName), valueJson);
            // A source condition is added for every row, even when its where key already existed.
            addSourceCondition(rowJson, valueJson, baseDataWrapping);
            final String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            Object useOrg = "";
            // The field's own use-org is chosen when its key is set and the org map value is null
            // or non-zero, and otherwise the main org is used. For example, {useorg: 0} falls back
            // to the main org, and a null value leaves useOrg as "".
            if (!StringUtils.isBlank(useOrgFieldKey)
                && (orgMap.get(useOrgFieldKey) == null
                || Long.parseLong(String.valueOf(orgMap.get(useOrgFieldKey))) != 0)) {
                // 如果有使用组织，则取使用组织
                final Object orgValue = orgMap.get(useOrgFieldKey);
                if (Objects.nonNull(orgValue)) {
                    useOrg = orgValue;
                }
            } else {
                // 如果没有使用组织，则取管理组织
                final Object orgValue = orgMap.get(entityType.getMainOrg());
                if (Objects.nonNull(orgValue)) {
                    useOrg = orgValue;
                }
            }
            LOGGER.info(
                "EntryExistsValidator_add_BaseDataWrapping,baseEntityId:{},Org:{}",
                baseEntityId,
                useOrgFieldKey);
            // This is called for every collected value, and setControlledBDPermTable later reads
            // the wrapping's use-org values back as a set.
            baseDataWrapping.setUseOrgValue(useOrg);
        } else {
            // New wrapping: a value with no where key creates nothing, so the first usable value
            // of a field is the one that starts its wrapping.
            final Object putWhereKey = getPutWhereKey(valueJson, baseDataFormat, fieldMainPropName);
            if (putWhereKey == null) {
                return;
            }
            // 获取需要查询的基础资料字段
            final Set<String> defaultF7SelectFields = getF7SelectFields(entityType, property);
            // 容器中不存在，则新建
            baseDataWrapping = new BaseDataWrapping((IBasedataField) property, defaultF7SelectFields);
            // The wrapping takes the select fields, the first where entry and source condition,
            // the basedata-control flag and the allow-disabled setting, all of which getQFiltrs
            // and setControlledBDPermTable use later.
            baseDataWrapping.setEntityType(entityType);
            baseDataWrapping.setBaseDataEntityNum(baseEntityId);
            baseDataWrapping.putWhere(putWhereKey, valueJson);
            addSourceCondition(rowJson, valueJson, baseDataWrapping);
            // 设置基础资料是否管控
            baseDataWrapping.setBaseDataCtrl(BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId));
            // 是否允许禁用
            baseDataWrapping.setAllowDisableData(getDataValidateParams().isAllowDisableData());

            // When falling back to the main org, the stored org field key is replaced by the
            // main-org key as well, so the "all permitted orgs" path in setControlledBDPermTable
            // uses that key.
            String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            LOGGER.info("EntryExistsValidator_new_BaseDataWrapping,bdkey:{},Org:{}", bdkey, useOrgFieldKey);
            Object useOrg = "";

            if (!StringUtils.isBlank(useOrgFieldKey)
                && (orgMap.get(useOrgFieldKey) == null
                || Long.parseLong(String.valueOf(orgMap.get(useOrgFieldKey))) != 0)) {
                // 如果有使用组织，则取使用组织
                final Object orgValue = orgMap.get(useOrgFieldKey);
                if (Objects.nonNull(orgValue)) {
                    useOrg = orgValue;
                }
            } else {
                // 如果没有使用组织，则取管理组织
                useOrgFieldKey = entityType.getMainOrg();
                final Object orgValue = orgMap.get(entityType.getMainOrg());
                if (Objects.nonNull(orgValue)) {
                    useOrg = orgValue;
                }
                LOGGER.info("EntryExistsValidator_new_BaseDataWrapping,bdkey:{},MainOrg:{}", bdkey, useOrgFieldKey);
            }
            baseDataWrapping.setUseOrgFieldKey(useOrgFieldKey);
            baseDataWrapping.setUseOrgValue(useOrg);

            // Only a new wrapping is put into the map; existing ones were changed in place above.
            baseDataWrappingMap.put(bdkey, baseDataWrapping);
        }
    }

    /***
     * 获取基础资料字段类型，查询时需要把该字段给查询出来
     *
     * @param entityType {@link MainEntityType}
     * @param property {@link IDataEntityProperty}
     * @return {@link Set<String>}
     * @description 获取基础资料字段类型，查询时需要把该字段给查询出来
     */
    private Set<String> getF7SelectFields(final MainEntityType entityType, final IDataEntityProperty property) {

        final Set<String> defaultF7SelectFields;
        // Query props select id plus the person entity's number and name properties, looked up
        // through getHRPersonMainProp.
        if (property instanceof IQueryProp) {
            // 自定义查询：添加id、number、name
            defaultF7SelectFields = Sets.newHashSet(new String[] {"id"});
            final String baseEntityId = ((IBasedataField) property).getBaseEntityId();
            // 获取人员对象的主属性映射
            final Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
            defaultF7SelectFields.add((String) hrPersonMainProp.get("number"));
            defaultF7SelectFields.add((String) hrPersonMainProp.get("name"));
            addF7SelectFields(defaultF7SelectFields, allRefBdSelectedAtrr, entityType.getName(), property.getName());
        } else {
            // 普通基础资料：默认查询id、状态、启用状态及主属性
            defaultF7SelectFields = Sets.newHashSet("id,status,enable".split(","));
            // Ordinary basedata selects id, status and enable plus the field's actual name and
            // number properties when those are non-empty.
            final Map<String, Map<String, Object>> bdFieldMainPropName =
                getDataValidateParams().getImportStarter().getImportContext().getBdFieldMainPropName();
            final Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(property.getName());
            final String realName = (String) fieldMainPropName.get("name");
            final String realNumber = (String) fieldMainPropName.get("number");
            if (StringUtils.isNotEmpty(realName)) {
                defaultF7SelectFields.add(realName);
            }
            if (StringUtils.isNotEmpty(realNumber)) {
                defaultF7SelectFields.add(realNumber);
            }
            // 添加引用属性
            addF7SelectFields(defaultF7SelectFields, allRefBdSelectedAtrr, entityType.getName(), property.getName());
        }
        return defaultF7SelectFields;
    }

    /***
     * 处理基础资料的动态类型属性添加
     *
     * @param rowJson {@link JSONObject}
     * @param entityType {@link MainEntityType}
     * @param property {@link Object}
     * @return {@link String}
     * @description 处理基础资料的动态类型属性
     */
    private String handleMulClassBD(
        final JSONObject rowJson, final MainEntityType entityType, final Object property) {
        String baseEntityId = ((IBasedataField) property).getBaseEntityId();
        // For a dynamic-type field, the row's type column text is matched against the localised
        // names of the type field's combo items, and the first match wins.
        if (property instanceof ItemClassProp) {
            final String typePropName = ((ItemClassProp) property).getTypePropName();
            final String typeValue = rowJson.getString(typePropName);
            if (!StringUtils.isBlank(typeValue)) {
                // 动态属性、从类型值中查出baseEntityId
                // 基础资料类型的下拉列表, 如果同名，取第一个基础资料
                final List<ValueMapItem> comboItems =
                    ((ItemClassTypeProp) entityType.getAllFields().get(typePropName)).getComboItems();
                final Optional<ValueMapItem> optional =
                    comboItems.stream()
                        .filter(comboItem -> comboItem.getName().getLocaleValue().equals(typeValue))
                        .findFirst();
                // If no combo item name matches, the field's declared basedata entity id is kept.
                if (optional.isPresent()) {
                    baseEntityId = optional.get().getValue();
                }
            } else {
                // 不填，不给赋值
                return "";
            }
        }
        // An empty string is only returned for a dynamic-type field with a blank type column, and
        // callers treat it as "skip this cell".
        return baseEntityId;
    }

    /***
     * 添加扩展属性类型
     *
     * @param defaultF7SelectFields {@link Set<String>}
     * @param allRefBdSelectedAtrr {@link Map<String, Map<String, Set<String>>>}
     * @param entityName {@link String} 单据名称
     * @param propName {@link String} 字段名称
     * @return void
     * @description 添加扩展属性类型
     */
    private void addF7SelectFields(
        final Set<String> defaultF7SelectFields, final Map<String, Map<String, Set<String>>> allRefBdSelectedAtrr,
        final String entityName, final String propName) {
        // On the first use of an entity, all of its referenced-attribute sets are loaded and
        // cached in the instance field, so later fields of the same entity skip the load.
        Map<String, Set<String>> keysRefBdSelectedAtrr = allRefBdSelectedAtrr.get(entityName);
        if (keysRefBdSelectedAtrr == null) {
            keysRefBdSelectedAtrr = MethodUtil.getAllRefBdSelectedAtrr(entityName);
            final Set<String> strings = keysRefBdSelectedAtrr.get(propName);
            if (Objects.nonNull(strings)) {
                defaultF7SelectFields.addAll(strings);
            }
            this.allRefBdSelectedAtrr.put(entityName, keysRefBdSelectedAtrr);
        }
        // Adding the same set again after a cache miss changes nothing, since the target is a Set.
        final Set<String> sets = keysRefBdSelectedAtrr.get(propName);
        if (sets != null) {
            defaultF7SelectFields.addAll(sets);
        }
    }

    /***
     * 添加来源数值
     *
     * @param rowJson {@link JSONObject} 行数据
     * @param valueJson {@link JSONObject} 当行的F7数据
     * @param baseDataWrapping {@link BaseDataWrapping} 封装包装类
     * @return void
     * @description 添加来源数值
     */
    private void addSourceCondition(
        final JSONObject rowJson, final JSONObject valueJson, final BaseDataWrapping baseDataWrapping) {
        // Each condition holds the whole row under "data" and the cell's values under "val", and
        // plugins receive them via BeforeQueryRefBdEventArgs.
        final Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        map.put("data", rowJson);
        final Map<String, Object> valMap = Maps.newHashMapWithExpectedSize(3);
        for (Map.Entry<String, Object> entryTemp : valueJson.entrySet()) {
            String key = entryTemp.getKey();
            // $bdSplit is left out of the value map, so only real property values reach the
            // condition.
            if ("$bdSplit".equals(key)) {
                continue;
            }
            // For person fields, each key is renamed to the actual property through the person
            // main-property map; for example "number" becomes that entity's number property.
            if (baseDataWrapping.isHRPersonProp()) {
                final Map<String, Object> hrPersonMainProp =
                    MethodUtil.getHRPersonMainProp(baseDataWrapping.getBaseDataEntityNum());
                key = (String) hrPersonMainProp.get(key);
            }
            valMap.put(key, entryTemp.getValue());
        }
        map.put("val", valMap);
        baseDataWrapping.getSourceCondition().add(map);
    }

    /***
     * 查询F7数据源
     *
     * @param baseDataEntityNum {@link String}
     * @param selectFields {@link Set<String>}
     * @param qFilters {@link QFilter[]}
     * @return {@link DataSet}
     * @description 查询F7数据源
     */
    private DataSet queryHrPersonF7(final String baseDataEntityNum, final Set<String> selectFields,
        final QFilter[] qFilters) {
        // This entity also needs the admin org id and object, and they are added to the caller's
        // select set itself.
        if ("hrpi_depempf7query".equalsIgnoreCase(baseDataEntityNum)) {
            selectFields.add("adminorg.id");
            selectFields.add("adminorg");
        }
        // Unlike the other path, the select list is not filtered against the entity's fields
        // before this multi-entity query.
        return new HRBaseServiceHelper(baseDataEntityNum)
            .queryMultiEntityDataSet(String.join(",", selectFields), qFilters, "", false, 0, 0);
    }

    /***
     * 处理单据默认值标准
     *
     * @param tplFieldDefValue {@link JSONObject} 模板默认值Json对象
     * @param key {@link String} 行值Map的Key
     * @param dataJson 行对象
     * @param allFieldMap {@link Map<String, IDataEntityProperty>} 全量字段类型
     * @return void
     * @description 处理单据默认值标准
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleDefValue(
        final JSONObject tplFieldDefValue, final String key, final JSONObject dataJson,
        final Map<String, IDataEntityProperty> allFieldMap) {
        // 第一步：取出该行需要设置默认值的公式
        final JSONObject fieldDef = tplFieldDefValue.getJSONObject(key);
        // Rows whose key has no template defaults, or that have no data, are left unchanged.
        if (fieldDef == null || dataJson == null) {
            return;
        }

        // The formula parameter map and error buffer are shared by all formulas of the row, and
        // handleDynamicDefValue clears them at the start of each call.
        final Map<String, Object> defaultValMap = Maps.newHashMap();
        final StringBuilder errorMsg = new StringBuilder();

        if (fieldDef != null) {
            fieldDef
                .forEach(
                    (fieldNumber, defValue) -> {
                        // A value marked with $dynamicFlag_ is a formula and is evaluated; any
                        // other value is written over the field as a literal.
                        if (defValue.toString().contains("$dynamicFlag_")) {
                            handleDynamicDefValue(
                                dataJson,
                                allFieldMap,
                                defaultValMap,
                                errorMsg,
                                fieldNumber,
                                defValue);
                        } else {
                            dataJson.put(fieldNumber, defValue);
                        }
                    });
        }
    }

    /***
     * 处理动态公式中的默认值
     *
     * @param entryDataJson {@link JSONObject} 该行数据
     * @param allFieldMap {@link Map<String, IDataEntityProperty>} 全量字段类型
     * @param defaultValMap {@link Map<String, Object>} FX公式中自身行字段取数的Map
     * @param errorMsg {@link StringBuilder} 公式中的错误信息
     * @param fieldNumber {@link String} 字段名称
     * @param function {@link Object} FX公式
     * @return void
     * @description 处理动态公式中的默认值
     */
    private void handleDynamicDefValue(
        final JSONObject entryDataJson, final Map<String, IDataEntityProperty> allFieldMap,
        final Map<String, Object> defaultValMap, final StringBuilder errorMsg,
        final String fieldNumber, final Object function) {
        // Clearing the shared buffers stops one formula's parameters or errors from leaking into
        // the next.
        defaultValMap.clear();
        errorMsg.setLength(0);
        final String formula = function.toString().replace("$dynamicFlag_", "");
        // The target field's type decides how the formula is evaluated: per language, as a plain
        // expression, or as a copy of a basedata field.
        final IDataEntityProperty prop = allFieldMap.get(fieldNumber);
        if (prop instanceof MuliLangTextProp) {
            // 多语言文本字段按每种启用语言分别计算
            final JSONObject valueJson = new JSONObject();
            // Multi-language path: each enabled language is evaluated on its own, from the values
            // in that language of the fields referenced as $field$.
            for (final EnabledLang lang : enabledLang) {
                final String langNumber = lang.getNumber();
                boolean flag = false;
                for (Map.Entry<String, Object> entryTemp : entryDataJson.entrySet()) {
                    // 公式中的取数格式是 $field$
                    if (formula.contains("$" + entryTemp.getKey() + "$")) {
                        // A referenced field is read as a language-keyed JSON, so its value must
                        // be multi-language too.
                        final JSONObject langJson = (JSONObject) entryTemp.getValue();
                        // 多语言文本类型
                        if (langJson.get(langNumber) == null) {
                            // If any referenced field lacks this language, the formula is not run
                            // for it and the language is left out of the result.
                            flag = true;
                            break;
                        }
                        defaultValMap.put(entryTemp.getKey(), langJson.get(langNumber));
                    }
                }
                // 该语言下所有引用字段都有值时才计算
                if (!flag) {
                    // For example, "$a$ + $b$" with both a and b holding a value in this language
                    // runs with those two values and stores the result under the language code.
                    final Object executeResult =
                        functionSubPageService.preExecuteExpr(
                            formula,
                            defaultValMap,
                            errorMsg,
                            ReportFunctionExecuteService.class.getName());
                    // When evaluation fails with a message, the error is logged and only this
                    // language is skipped.
                    if (executeResult == null && errorMsg.length() > 0) {
                        LOGGER.info("ExistsValidator.handleDefValue_fieldNumber:{},error:{}", fieldNumber, errorMsg);
                        continue;
                    }
                    valueJson.put(langNumber, String.valueOf(executeResult));
                }
            }
            // The result JSON replaces the field even when every language was skipped, in which
            // case it is empty.
            entryDataJson.put(fieldNumber, valueJson);
        } else {
            // Plain fields: every row field whose key appears anywhere in the formula text is
            // passed in, so the key "name" also matches a formula that mentions "fullname".
            if (!(prop instanceof BasedataProp || prop instanceof MulBasedataProp)) {
                if (entryDataJson != null) {
                    for (Map.Entry<String, Object> entryTemp : entryDataJson.entrySet()) {
                        if (formula.contains(entryTemp.getKey())) {
                            defaultValMap.put(entryTemp.getKey(), entryTemp.getValue());
                        }
                    }
                }
                final Object executeResult =
                    functionSubPageService.preExecuteExpr(
                        formula,
                        defaultValMap,
                        errorMsg,
                        ReportFunctionExecuteService.class.getName());
                // On a reported error the field keeps its current value.
                if (executeResult == null && errorMsg.length() > 0) {
                    LOGGER.info("ExistsValidator.handleDefValue_fieldNumber:{},error:{}", fieldNumber, errorMsg);
                    return;
                }
                entryDataJson.put(fieldNumber, executeResult);
            } else {
                // 基础资料类型,取字段名称一一对应即可
                for (final Map.Entry<String, Object> entryTemp : entryDataJson.entrySet()) {
                    // Basedata targets are not evaluated: the first row field whose key appears as
                    // ".key." in the formula has its value copied as-is, for example ".dept."
                    // copies the row's dept value.
                    if (formula.contains("." + entryTemp.getKey() + ".")) {
                        entryDataJson.put(fieldNumber, entryTemp.getValue());
                        return;
                    }
                }
            }
        }
    }
}
