// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control.events;

public interface ItemClickListener extends java.util.EventListener {
    default void beforeItemClick(BeforeItemClickEvent evt) { }
    default void itemClick(ItemClickEvent evt) { }
}
