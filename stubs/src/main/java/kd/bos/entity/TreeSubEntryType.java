// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity;

public class TreeSubEntryType extends SubEntryType {
    private static final long serialVersionUID = 1L;

    public TreeSubEntryType() {
    }

    public TreeSubEntryType(String name) {
        super(name);
    }
}
