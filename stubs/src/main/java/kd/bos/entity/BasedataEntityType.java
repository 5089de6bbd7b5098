// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;
    private String numberProperty = "number";
    private String nameProperty = "name";

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
