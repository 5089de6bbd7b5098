// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.property;

/** A reference whose base entity is named by the value of another field (the type field). */
public class ItemClassProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

}
