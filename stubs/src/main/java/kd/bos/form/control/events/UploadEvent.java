// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control.events;

public class UploadEvent extends java.util.EventObject {
    private final Object[] urls;
    public UploadEvent(Object source, Object[] urls) { super(source); this.urls = urls; }
    public Object[] getUrls() { return urls; }
}
