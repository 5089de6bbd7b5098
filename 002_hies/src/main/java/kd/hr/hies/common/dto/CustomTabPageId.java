/*
 * Serializable pair of a custom tab page key and its page id. It is either built empty and filled
 * by the setters or built with both values at once; neither constructor checks for null.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;

/**
 * 自定义页签标识
 */
public class CustomTabPageId implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tabPageKey;

    private String tabPageId;

    public CustomTabPageId() {
    }

    public CustomTabPageId(String tabPageKey, String tabPageId) {
        this.tabPageKey = tabPageKey;
        this.tabPageId = tabPageId;
    }

    public String getTabPageKey() {
        return tabPageKey;
    }

    public void setTabPageKey(String tabPageKey) {
        this.tabPageKey = tabPageKey;
    }

    public String getTabPageId() {
        return tabPageId;
    }

    public void setTabPageId(String tabPageId) {
        this.tabPageId = tabPageId;
    }
}
