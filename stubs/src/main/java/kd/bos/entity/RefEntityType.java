// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity;

public class RefEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    public RefEntityType() {
    }

    public RefEntityType(String name) {
        super(name);
    }

    private String entityTypeId;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
