// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.list;

public enum ListColumnType {
    Default(0), DynamicTextList(1), MergeColumn(2);
    private final int value;
    ListColumnType(int value) { this.value = value; }
    public int getValue() { return value; }
}
