/*
 * Shared helpers for import and export that read entity metadata, the template form, sessions and
 * the request context. Most metadata methods load the entity type from EntityMetadataCache by
 * number and build a new map or set from its fields, so callers may change the results. The view
 * helpers work as a pair: recoveryView reopens a page from its serialized show parameters for
 * background work, and releaseView closes it afterwards. checkSheetRepeatName and getTaskCachePath
 * build names for the Excel writers and for the progress cache.
 */
package kd.hr.hies.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.constant.TemplateConfConst;
import kd.hr.impt.common.util.ImportUtil;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 通用方法
 */
public class MethodUtil {

    /**
     * 字段标识的第一级，如 "org.number" 得 "org"
     */
    public static String getLevelOneKey(String fieldKey) {
        return ImportUtil.getLevelOneKey(fieldKey);
    }

    /**
     * 去掉实体中不存在的查询字段（按第一级判断，id 保留）
     */
    public static Set<String> filterNotExistField(Set<String> fields, String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // A LinkedHashSet keeps the caller's field order.
        Set<String> result = new LinkedHashSet<>();
        for (String field : fields) {
            String levelOne = getLevelOneKey(field);
            // Only the first level is checked, so "org.number" stays when org exists even if
            // number does not belong to it; id is kept for any entity.
            if ("id".equals(levelOne) || type.getAllFields().containsKey(levelOne)) {
                result.add(field);
            }
        }
        return result;
    }

    /**
     * 单据各基础资料字段被引用的属性（基础资料属性字段 "字段.属性"）：字段 -> 属性集合
     */
    public static Map<String, Set<String>> getAllRefBdSelectedAtrr(String entityNumber) {
        Map<String, Set<String>> result = new HashMap<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (String fieldKey : type.getAllFields().keySet()) {
            // The key is split at the first dot, and index > 0 skips keys that start with a dot;
            // e.g. "org.name" adds name under org, and "a.b.c" adds "b.c" under a.
            int index = fieldKey.indexOf('.');
            if (index > 0) {
                result.computeIfAbsent(fieldKey.substring(0, index), k -> new HashSet<>())
                        .add(fieldKey.substring(index + 1));
            }
        }
        return result;
    }

    /**
     * Matches an identifier that may contain dots, such as entry.field; used to pull field names
     * out of formula defaults.
     */
    private static final Pattern FORMULA_FIELD = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

    /**
     * The number ("number") and name ("name") property of a base entity.
     */
    public static Map<String, Object> getBdMainProp(String baseEntityId) {
        Map<String, Object> map = new HashMap<>(2);
        MainEntityType type = EntityMetadataCache.getDataEntityType(baseEntityId);
        // For entity types that are not basedata, the literal property names name and number are
        // used.
        boolean isBd = type instanceof BasedataEntityType;
        map.put("name", isBd ? ((BasedataEntityType) type).getNameProperty() : "name");
        map.put("number", isBd ? ((BasedataEntityType) type).getNumberProperty() : "number");
        return map;
    }

    /**
     * The name and number property of a person query entity: those of its person reference when it
     * has one, else its own.
     */
    public static Map<String, Object> getHRPersonMainProp(String baseEntityId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(baseEntityId);
        // A person property that is not a base data field falls back to the entity's own name and
        // number properties.
        IDataEntityProperty person = type.getProperty("person");
        if (person instanceof BasedataProp) {
            Map<String, Object> bdMainProp = getBdMainProp(((BasedataProp) person).getBaseEntityId());
            Map<String, Object> map = new HashMap<>(2);
            // Prefixes the path so the query reads through the person reference; e.g. a base
            // entity whose name property is name gives person.name.
            map.put("name", "person." + bdMainProp.get("name"));
            map.put("number", "person." + bdMainProp.get("number"));
            return map;
        }
        return getBdMainProp(baseEntityId);
    }

    /**
     * The fields of the entity that the formula defaults of the template (parent page rows of the
     * entity whose default carries the dynamic flag) name, as field or entry.field outside quoted text.
     */
    public static Set<String> getFormulaRelFieldNumbers(String entityNumber, IFormView view) {
        Set<String> fieldNumbers = new HashSet<>(16);
        // The template rows are on the parent view when this view was opened from the template
        // page.
        IFormView tplView = view.getParentView() == null ? view : view.getParentView();
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
        for (DynamicObject row : tplView.getModel().getEntryEntity(TemplateConfConst.TPL_TREE_ENTRY_ENTITY)) {
            String defVal = row.getString(TemplateConfConst.FIELD_DEFVALPROP);
            // Only rows for this entity whose default contains the dynamic flag are read; all
            // other rows are skipped.
            if (!entityNumber.equals(row.getString(TemplateConfConst.FIELD_CHILD_ENTITY_ID))
                    || defVal == null || !defVal.contains(TemplateConfConst.DEFVAL_FLAG)) {
                continue;
            }
            // The flag is removed and double-quoted text is cut out first, so field-like words
            // inside string literals are not matched.
            Matcher matcher = FORMULA_FIELD.matcher(defVal.replace(TemplateConfConst.DEFVAL_FLAG, "").replaceAll("\"[^\"]*\"", ""));
            while (matcher.find()) {
                // Each dotted part is checked on its own; e.g. a match entry.amount keeps entry
                // and amount if each is a field of the entity, and drops any part that is not.
                for (String part : matcher.group().split("\\.")) {
                    if (allFields.containsKey(part)) {
                        fieldNumbers.add(part);
                    }
                }
            }
        }
        return fieldNumbers;
    }

    /**
     * Item-class field → its type field.
     */
    public static Map<String, String> itemClassPropMapTypes(String entityNumber) {
        Map<String, String> map = new LinkedHashMap<>(4);
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().values()) {
            if (property instanceof ItemClassProp) {
                // Maps the item class field name to the name of the field that holds its type.
                map.put(property.getName(), ((ItemClassProp) property).getTypePropName());
            }
        }
        return map;
    }

    /**
     * Type field → the item-class fields that use it.
     */
    public static Map<String, Set<String>> itemClassTypePropMapProps(String entityNumber) {
        Map<String, Set<String>> map = new LinkedHashMap<>(4);
        // Inverts the previous map; several item class fields that share one type field end up in
        // the same set.
        itemClassPropMapTypes(entityNumber).forEach((prop, type) -> map.computeIfAbsent(type, k -> new HashSet<>(4)).add(prop));
        return map;
    }

    /**
     * 任务在应用缓存中的键：类型_任务id_键，如 "export_100_status"
     */
    public static String getTaskCachePath(String taskId, String oprType, String key) {
        return oprType + "_" + taskId + "_" + key;
    }

    /**
     * 按页面ID取得页面视图，页面不存在时返回null
     */
    public static IFormView initFormView(String pageId) {
        // Looks up the page among the current session's views by page id.
        return SessionManager.getCurrent().getView(pageId);
    }

    /**
     * 页名在工作簿中已存在时，在原名后追加序号，直到不重名
     */
    public static String checkSheetRepeatName(String sheetName, String originalName, int index, Workbook wb) {
        // The recursion stops at the first name that no sheet in the workbook uses.
        if (wb.getSheet(sheetName) == null) {
            return sheetName;
        }
        int next = index + 1;
        String suffix = String.valueOf(next);
        // The suffix goes onto the original name rather than the last attempt, and the base is cut
        // so the result stays within 31 characters; e.g. a 31-character name keeps 30 characters
        // with suffix 1 and 29 characters with suffix 10.
        String base = originalName.length() + suffix.length() > 31 ? originalName.substring(0, 31 - suffix.length()) : originalName;
        return checkSheetRepeatName(base + suffix, originalName, next, wb);
    }

    /**
     * 基础资料的编码、名称字段标题
     */
    public static Map<String, String> getBdNumberNameText(MainEntityType bdEntityType) {
        Map<String, String> text = new HashMap<>(2);
        // An entity type that is not basedata gives an empty map.
        if (bdEntityType instanceof BasedataEntityType) {
            BasedataEntityType bdType = (BasedataEntityType) bdEntityType;
            text.put("number", getPropDisplayName(bdType, bdType.getNumberProperty()));
            text.put("name", getPropDisplayName(bdType, bdType.getNameProperty()));
        }
        return text;
    }

    /**
     * 基础资料字段所引用资料的编码、名称字段标题
     */
    public static Map<String, String> getBdNumberNameText(IDataEntityProperty prop) {
        // A property that is not a base data field gives an empty map.
        if (prop instanceof IBasedataField) {
            return getBdNumberNameText(EntityMetadataCache.getDataEntityType(((IBasedataField) prop).getBaseEntityId()));
        }
        return new HashMap<>(2);
    }

    private static String getPropDisplayName(EntityType type, String propName) {
        // An empty property name gives null; a missing property or a missing display name falls
        // back to the property name itself.
        if (StringUtils.isEmpty(propName)) {
            return null;
        }
        IDataEntityProperty prop = type.getProperties().get(propName);
        return prop == null || prop.getDisplayName() == null ? propName : prop.getDisplayName().getLocaleValue();
    }

    /**
     * 字段上配置的基础资料过滤条件，未配置时为null
     */
    public static QFilter getF7BdCondQFilter(String entityId, IDataEntityProperty prop) {
        return null;
    }

    /**
     * 基础资料F7配置的排序字段，未配置时为空
     */
    public static List<String> getSortF7OrderBys(String bdEntityName) {
        return new ArrayList<>(0);
    }

    /**
     * 基础资料F7配置的显示字段及其标题，未配置时为空
     */
    public static Map<String, String> getSortF7fields(String bdEntityName) {
        return new HashMap<>(0);
    }

    public static void printQfilters(QFilter[] qFilters, String tag) {
        // A null array is logged as the text null instead of throwing.
        LogFactory.getLog(MethodUtil.class).info(tag + ":" + (qFilters == null ? "null" : Arrays.toString(qFilters)));
    }

    /**
     * 把发起线程的请求上下文（含 traceId）带到当前线程
     */
    public static void syncRequestTraceId(RequestContext rc) {
        // The contexts are compared by identity; the context is set only when one was passed and
        // it differs from the current thread's.
        if (rc != null && rc != RequestContext.get()) {
            RequestContext.set(rc);
        }
    }

    /**
     * 数组转为可修改的列表；null 得到空列表
     */
    public static <T> List<T> arrayToList(T[] array) {
        if (array == null) {
            return new ArrayList<>(0);
        }
        // The result is copied into an ArrayList because Arrays.asList alone is fixed-size and
        // rejects add and remove.
        return new ArrayList<>(Arrays.asList(array));
    }

    /**
     * 模板涉及的全部实体：主实体在前，其后为关联实体
     */
    public static List<String> getTplAllEntitys(DynamicObject tpl) {
        List<String> entitys = new LinkedList<>();
        String main = tpl.getString("entity.id");
        // The main entity comes first; a template without one returns only its related entities.
        if (StringUtils.isNotEmpty(main)) {
            entitys.add(main);
        }
        DynamicObjectCollection relations = tpl.getDynamicObjectCollection("entityrelation");
        if (relations != null) {
            for (DynamicObject relation : relations) {
                String child = relation.getString("rentity.id");
                // Skips empty ids and ids already in the list, including the main entity.
                if (StringUtils.isNotEmpty(child) && !entitys.contains(child)) {
                    entitys.add(child);
                }
            }
        }
        return entitys;
    }

    /**
     * 当前 JVM 的内存情况（MB）
     */
    public static Object getMemoryConfig() {
        Runtime runtime = Runtime.getRuntime();
        Map<String, Object> map = new HashMap<>(4);
        // Integer division by 1048576 bytes per MB truncates; e.g. 1.5 MB shows as 1.
        map.put("maxMemory", runtime.maxMemory() / 1048576);
        map.put("totalMemory", runtime.totalMemory() / 1048576);
        map.put("freeMemory", runtime.freeMemory() / 1048576);
        map.put("processors", runtime.availableProcessors());
        return map;
    }

    /**
     * 按页面参数（FormShowParameter 的 JSON）重新打开页面并恢复页面缓存；列表页面的参数带 billFormId
     */
    public static IFormView recoveryView(String pageJson, Map<String, String> cacheMap) {
        JSONObject json = JSON.parseObject(pageJson);
        // A billFormId key marks a list page, which is reopened as a ListView; any other JSON is
        // read as a form show parameter.
        FormView view = json.containsKey("billFormId") ? new ListView(json.toJavaObject(ListShowParameter.class), null)
                : new FormView(json.toJavaObject(FormShowParameter.class), null);
        view.open();
        // The cache entries are put in only after open has returned.
        if (cacheMap != null) {
            view.getPageCache().put(cacheMap);
        }
        return view;
    }

    /**
     * 关闭为后台任务重新打开的页面
     */
    public static boolean releaseView(IFormView view) {
        // Returns true once close returns; an exception from close reaches the caller.
        view.close();
        return true;
    }

    /**
     * 服务路由应用：按实体所属应用调用服务；实体没有应用时由本应用处理
     */
    public static String getRouteAppId(String appId) {
        // A null or empty app id routes to hies; e.g. "" gives hies, and any other value is
        // returned unchanged.
        return appId == null || appId.isEmpty() ? "hies" : appId;
    }
}
