package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.form.IFormView;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 通用方法
 */
public class MethodUtil {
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
        return SessionManager.getCurrent().getView(pageId);
    }

    /**
     * 页名在工作簿中已存在时，在原名后追加序号，直到不重名
     */
    public static String checkSheetRepeatName(String sheetName, String originalName, int index, Workbook wb) {
        if (wb.getSheet(sheetName) == null) {
            return sheetName;
        }
        int next = index + 1;
        String suffix = String.valueOf(next);
        String base = originalName.length() + suffix.length() > 31 ? originalName.substring(0, 31 - suffix.length()) : originalName;
        return checkSheetRepeatName(base + suffix, originalName, next, wb);
    }

    /**
     * 基础资料的编码、名称字段标题
     */
    public static Map<String, String> getBdNumberNameText(MainEntityType bdEntityType) {
        Map<String, String> text = new HashMap<>(2);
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
        if (prop instanceof IBasedataField) {
            return getBdNumberNameText(EntityMetadataCache.getDataEntityType(((IBasedataField) prop).getBaseEntityId()));
        }
        return new HashMap<>(2);
    }

    private static String getPropDisplayName(EntityType type, String propName) {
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
        LogFactory.getLog(MethodUtil.class).info(tag + ":" + (qFilters == null ? "null" : Arrays.toString(qFilters)));
    }
}
