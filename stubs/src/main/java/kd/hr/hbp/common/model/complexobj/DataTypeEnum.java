// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.common.model.complexobj;

/** Value types of the function fields; the key is what field nodes and the formula service report. */
public enum DataTypeEnum {
    INTEGER("integer"), LONG("long"), BIGDECIMAL("bigdecimal"), STRING("string"),
    LOCALESTRING("localestring"), BOOLEAN("boolean"), DATETIME("datetime");

    private final String dataTypeKey;

    DataTypeEnum(String dataTypeKey) {
        this.dataTypeKey = dataTypeKey;
    }

    public String getDataTypeKey() {
        return dataTypeKey;
    }

    /** The enum of a key, or null for an unknown key. */
    public static DataTypeEnum of(String key) {
        for (DataTypeEnum e : values()) {
            if (e.dataTypeKey.equalsIgnoreCase(key)) {
                return e;
            }
        }
        return null;
    }

    /** The key of a Java value type, or null when it has none. */
    public static String keyOf(Class<?> type) {
        if (type == null) {
            return null;
        }
        if (type == Integer.class || type == int.class) {
            return INTEGER.dataTypeKey;
        }
        if (type == Long.class || type == long.class) {
            return LONG.dataTypeKey;
        }
        if (Number.class.isAssignableFrom(type)) {
            return BIGDECIMAL.dataTypeKey;
        }
        if (type == Boolean.class || type == boolean.class) {
            return BOOLEAN.dataTypeKey;
        }
        if (java.util.Date.class.isAssignableFrom(type)) {
            return DATETIME.dataTypeKey;
        }
        if (type.getSimpleName().contains("LocaleString")) {
            return LOCALESTRING.dataTypeKey;
        }
        return STRING.dataTypeKey;
    }
}
