// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control.events;

public class SearchEnterEvent extends java.util.EventObject {
    private final String text;
    public SearchEnterEvent(Object source, String text) { super(source); this.text = text; }
    public String getText() { return text; }
}
