/*
 * Serializable pair of a custom tab page key and its display name. It is either built empty and
 * filled by the setters or built with both values at once; neither constructor checks for null.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;

/**
 * 自定义页签
 */
public class CustomTabPage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tabPageKey;

    private String tabPageName;

    public CustomTabPage() {
    }

    public CustomTabPage(String tabPageKey, String tabPageName) {
        this.tabPageKey = tabPageKey;
        this.tabPageName = tabPageName;
    }

    public String getTabPageKey() {
        return tabPageKey;
    }

    public void setTabPageKey(String tabPageKey) {
        this.tabPageKey = tabPageKey;
    }

    public String getTabPageName() {
        return tabPageName;
    }

    public void setTabPageName(String tabPageName) {
        this.tabPageName = tabPageName;
    }
}
