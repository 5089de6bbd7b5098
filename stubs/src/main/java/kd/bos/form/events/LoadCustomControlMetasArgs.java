// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.events;

public class LoadCustomControlMetasArgs extends java.util.EventObject {
    private final java.util.List<java.util.Map<String, Object>> items = new java.util.ArrayList<>();
    public LoadCustomControlMetasArgs(Object source) { super(source); }
    public java.util.List<java.util.Map<String, Object>> getItems() { return items; }
}
