// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form;

public class FieldTip {
    public enum FieldTipsLevel { Info, Warning, Error }
    public enum FieldTipsTypes { notNull, others }
    private FieldTipsLevel level;
    private FieldTipsTypes type;
    private String fieldKey;
    private String msg;
    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String msg) {
        this.level = level; this.type = type; this.fieldKey = fieldKey; this.msg = msg;
    }
    public String getFieldKey() { return fieldKey; }
    public String getMsg() { return msg; }
    @Override
    public String toString() { return level + " " + fieldKey + ": " + msg; }
}
