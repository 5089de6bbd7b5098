// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.fileservice.FileStore;

/** Attachments of a record's attachment panel: name and URL of the stored bytes. */
public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new ConcurrentHashMap<>();

    private static String key(String formId, Object pk, String panel) {
        return formId + "/" + pk + "/" + panel;
    }

    /** Stores bytes as an attachment of a record's panel and gives the URL. */
    public static String addAttachment(String formId, Object pk, String panel, String name, byte[] bytes) {
        String url = FileStore.save("attachment", name, bytes);
        Map<String, Object> a = new HashMap<>();
        a.put("name", name);
        a.put("url", url);
        a.put("size", (long) bytes.length);
        ATTACHMENTS.computeIfAbsent(key(formId, pk, panel), k -> new ArrayList<>()).add(a);
        return url;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panel) {
        return new ArrayList<>(ATTACHMENTS.getOrDefault(key(formId, pk, panel), new ArrayList<>()));
    }
}
