// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity;

public class EntryType extends EntityType {
    private static final long serialVersionUID = 1L;

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
