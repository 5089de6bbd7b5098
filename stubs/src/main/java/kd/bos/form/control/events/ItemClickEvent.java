// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control.events;

public class ItemClickEvent extends java.util.EventObject {
    private final String itemKey;
    private final String operationKey;
    public ItemClickEvent(Object source, String itemKey, String operationKey) { super(source); this.itemKey = itemKey; this.operationKey = operationKey; }
    public String getItemKey() { return itemKey; }
}
