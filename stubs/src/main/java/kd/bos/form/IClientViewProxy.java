// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form;

/** Client actions of a view; the stand-in has no client, so actions are kept in a list. */
public interface IClientViewProxy {
    void addAction(String name, Object param);
}
