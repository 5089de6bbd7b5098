// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a combo field: stored value and shown name. */
public class ValueMapItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String imageKey;
    private String value;
    private LocaleString name;
    private boolean itemVisible = true;

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    public ValueMapItem() {
    }

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
