// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private String mainOrg;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
