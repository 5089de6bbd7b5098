// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private String numberProperty = "number";
    private String nameProperty = "name";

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
