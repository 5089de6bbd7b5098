// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private static final java.util.concurrent.atomic.AtomicLong PAGES = new java.util.concurrent.atomic.AtomicLong();
    /** Page ids are numbered in opening order, so a run prints the same ids each time. */
    private String pageId = "page" + PAGES.incrementAndGet();
    private String parentPageId;
    private String caption;
    private String appId;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private transient OpenStyle openStyle = new OpenStyle();
    private transient CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;

    /** Builds a show parameter from a map: formId, caption, customParams and any other key as a custom param. */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = new FormShowParameter();
        Map<String, Object> m = new HashMap<>(map);
        p.setFormId((String) m.remove("formId"));
        p.setCaption((String) m.remove("caption"));
        Object cp = m.remove("customParams");
        if (cp instanceof Map) p.customParams.putAll((Map<String, Object>) cp);
        p.customParams.putAll(m);
        return p;
    }

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public void setParentPageId(String id) { this.parentPageId = id; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public Map<String, Object> getCustomParams() { return customParams; }
    public void setCustomParams(Map<String, Object> params) { customParams.putAll(params); }
    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
    public OpenStyle getOpenStyle() { return openStyle; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public OperationStatus getStatus() { return status; }
    public void setStatus(OperationStatus status) { this.status = status; }
}
