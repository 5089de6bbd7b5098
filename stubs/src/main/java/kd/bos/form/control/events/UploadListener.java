// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control.events;

public interface UploadListener extends java.util.EventListener {
    default void beforeUpload(java.util.EventObject evt) { }
    default void upload(UploadEvent evt) { }
    default void afterUpload(UploadEvent evt) { }
}
