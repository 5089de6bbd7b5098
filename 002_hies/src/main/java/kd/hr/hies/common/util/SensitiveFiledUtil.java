/*
 * Supplies field read/write control rules; each call constructs a new FieldControlRules whatever
 * appId and entityId are.
 */
package kd.hr.hies.common.util;

import kd.bos.permission.api.FieldControlRules;

/**
 * 敏感字段与字段权限
 */
public class SensitiveFiledUtil {

    /**
     * 当前用户在应用下对实体字段的读写控制规则；没有受控字段时规则为空
     */
    public static FieldControlRules getFieldControlRulesByForm(String appId, String entityId) {
        return new FieldControlRules();
    }
}
