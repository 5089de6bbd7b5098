// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

/** Attachments given to the panel (by the runner's upload step): maps with name, url, size. */
public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    public List<Map<String, Object>> getAttachmentData() { return attachments; }
    public void addUploadListener(UploadListener l) { uploadListeners.add(l); }
    public List<UploadListener> getUploadListeners() { return uploadListeners; }
    @Override
    public String describe() { return attachments.isEmpty() ? "" : "attachments=" + attachments; }
}
