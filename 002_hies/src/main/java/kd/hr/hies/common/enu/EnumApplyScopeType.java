/*
 * Maps each template application scope among three keys: the scope code stored in the scope field,
 * the tab page key and the scope entry key. The two static lookups scan values() in declaration
 * order and return null when nothing matches.
 */
package kd.hr.hies.common.enu;

/**
 * 模板使用范围：范围编码、页签标识与范围分录
 */
public enum EnumApplyScopeType {

    USER("user", "tabpage_user", "userlist"),
    ORG("org", "tabpage_org", "orglist"),
    ROLE("role", "tabpage_role", "rolelist"),
    USER_ORG("orgrole", "tabpage_orgrole", "orgrolelist");

    private final String code;

    private final String value;

    private final String listKey;

    EnumApplyScopeType(String code, String value, String listKey) {
        this.code = code;
        this.value = value;
        this.listKey = listKey;
    }

    /**
     * @return 范围页签标识
     */
    public String getValue() {
        return value;
    }

    /**
     * 范围分录标识 -> 范围编码（存入使用范围字段）
     */
    public static String getApplyScopeType(String listKey) {
        for (EnumApplyScopeType type : values()) {
            // equals is called on the constant's side, so a null argument finds no match and the
            // method returns null instead of throwing.
            if (type.listKey.equals(listKey)) {
                return type.code;
            }
        }
        return null;
    }

    /**
     * 范围编码 -> 范围页签标识
     */
    public static String getApplyScopeValue(String code) {
        for (EnumApplyScopeType type : values()) {
            if (type.code.equals(code)) {
                return type.value;
            }
        }
        return null;
    }
}
