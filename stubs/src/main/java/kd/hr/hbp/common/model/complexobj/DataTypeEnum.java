// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.common.model.complexobj;

public enum DataTypeEnum {
    INTEGER("integer"), LONG("long"), BIGDECIMAL("bigdecimal"), STRING("string"), LOCALESTRING("localestring"),
    BOOLEAN("boolean"), DATETIME("datetime");

    private final String dataTypeKey;
    DataTypeEnum(String key) { this.dataTypeKey = key; }
    public String getDataTypeKey() { return dataTypeKey; }

    /** The type of a key (or of a name, case-insensitive); STRING when unknown. */
    public static DataTypeEnum of(String key) {
        for (DataTypeEnum t : values()) if (t.dataTypeKey.equalsIgnoreCase(key) || t.name().equalsIgnoreCase(key)) return t;
        return STRING;
    }
}
