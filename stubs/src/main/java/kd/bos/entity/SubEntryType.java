// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity;

public class SubEntryType extends EntryType {
    private static final long serialVersionUID = 1L;

    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
