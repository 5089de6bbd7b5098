// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

/** The open views of the session, by page id. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new LinkedHashMap<>();

    public static SessionManager getCurrent() { return CURRENT; }
    public IFormView getView(String pageId) { return pageId == null ? null : views.get(pageId); }
    /** The same view; the stand-in keeps one view object per page. */
    public IFormView getViewNoPlugin(String pageId) { return getView(pageId); }
    public void put(IFormView view) { views.put(view.getPageId(), view); }
    public void remove(String pageId) { views.remove(pageId); }
    public List<IFormView> getViews() { return new ArrayList<>(views.values()); }
}
