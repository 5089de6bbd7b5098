// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener extends java.util.EventListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
