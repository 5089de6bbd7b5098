// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control.events;

public interface ClickListener extends java.util.EventListener {
    default void beforeClick(BeforeClickEvent evt) { }
    default void click(java.util.EventObject evt) { }
}
