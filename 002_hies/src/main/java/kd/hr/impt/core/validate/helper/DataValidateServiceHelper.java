/*
 * Static helpers that build query filters and permission data rules for base data checks during
 * import, and write localized per-row error messages to the import log. Most methods build a
 * QFilter or expression from their arguments; several return null or a constant, which callers
 * read as "no restriction". writeRowErrorLog chooses a message template by error code and fills it
 * in by position.
 */
package kd.hr.impt.core.validate.helper;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * 数据校验服务
 */
public class DataValidateServiceHelper {

    /**
     * 实体所属的业务应用
     */
    public static String getBizAppId(String entityId) {
        // Reads the app id from the cached entity metadata; an unknown entity id fails in the
        // metadata lookup.
        return EntityMetadataCache.getDataEntityType(entityId).getAppId();
    }

    /**
     * 基础资料的可选范围：不引入禁用数据时只取启用的资料
     */
    public static QFilter getF7BdQFilter(String entityId, String appPk, IDataEntityProperty prop, HasPermOrgResult hasPermOrg,
                                         Map<String, Object> bdMainProp, boolean useDisable) {
        QFilter filter = null;
        // The enable filter is added only when disabled data must be excluded, the property is a
        // base data field, and its base entity actually has an "enable" property; in every other
        // case the result is null and no filter is applied.
        if (!useDisable && prop instanceof IBasedataField
                && EntityMetadataCache.getDataEntityType(((IBasedataField) prop).getBaseEntityId()).getProperties().get("enable") != null) {
            filter = new QFilter("enable", "=", "1");
        }
        return filter;
    }

    /**
     * 按错误码写一行的错误信息；args 为列号、列名、值等
     *
     * @param code 5 不存在，6 匹配多条，7 无管控权限，11 无数据规则权限，24 不在数据规则范围，30 未填基础资料类型
     */
    public static void writeRowErrorLog(int code, kd.hr.impt.common.dto.ImportLog importLog, String sheetName,
                                        int startIndex, int endIndex, int rowIndex, Object... args) {
        String msg;
        switch (code) {
            case 5:
                msg = "%1$s列“%2$s”的值“%3$s”不存在或不可用，请检查。";
                break;
            case 6:
                msg = "%1$s列“%2$s”的值“%3$s”匹配到多条数据，请检查。";
                break;
            case 7:
                msg = "%1$s列“%2$s”的值“%3$s”不在使用组织的管控范围内。";
                break;
            case 11:
                msg = "没有该数据的数据规则权限。";
                break;
            case 24:
                msg = "%1$s列“%2$s”的值“%3$s”不在数据规则允许的范围内。";
                break;
            case 30:
                msg = "%1$s列“%2$s”未填写基础资料类型。";
                break;
            default:
                msg = "第%4$s行数据校验不通过。";
                break;
        }
        // The template always receives four values: up to three args in positions 1 to 3, then the
        // row index in position 4. Extra args are dropped, and missing ones print as "null".
        Object[] values = new Object[4];
        System.arraycopy(args, 0, values, 0, Math.min(args.length, 3));
        // Example: code 5 with args (3, "Org", "X") and row 7 gives "3列“Org”的值“X”不存在或不可用，请检查。"; an
        // unknown code uses only position 4 and gives "第7行数据校验不通过。".
        values[3] = rowIndex;
        // The resource key is built from the code, so each code has its own translatable text, and
        // the Chinese template is the fallback.
        String text = kd.bos.dataentity.resource.ResManager.loadKDString(msg, "DataValidateServiceHelper_" + code,
                "hr-impt-core");
        importLog.writeRowLog(sheetName, startIndex, endIndex, String.format(text, values));
    }

    /**
     * 基础资料字段在权限项上的数据规则（限定可用的组织）；没有数据规则时为 null
     */
    public static QFilter getDataRuleForBdProp(String entityNumber, String appId, String propKey, String permItemId) {
        return null;
    }

    /**
     * 实体在权限项上的数据规则；没有数据规则时为 null
     */
    public static QFilter getDataRule(String entityNumber, String permItemId, Object param) {
        return null;
    }

    /**
     * 组织范围内可用的基础资料
     *
     * @param includeCreateOrg 包含创建组织为这些组织的资料
     */
    public static QFilter getBaseDataQFilter(String baseDataNumber, java.util.List<Long> orgIds, boolean includeCreateOrg) {
        // includeCreateOrg switches the field being matched from useorg to createorg; it does not
        // add a second condition.
        return new QFilter(includeCreateOrg ? "createorg" : "useorg", "in", orgIds);
    }

    /**
     * 单据在权限项上的数据规则脚本；没有数据规则时为 "1=1"
     */
    public static kd.bos.entity.formula.BOSExpression getDataRuleScript(String permItemId, String entityNumber, String appId) {
        return new kd.bos.entity.formula.BOSExpression("1=1");
    }

    /**
     * 实体的主业务单元权限过滤；用户对全部业务单元有权时为 null
     */
    public static QFilter getPermMainBUQFilter(String entityNumber) {
        return null;
    }
}
