// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.datamodel;

import java.io.Serializable;
import java.util.List;

/** A list column caption: value is the caption, extend holds the column type first and then child captions. */
public class KeyValue implements Serializable {
    private static final long serialVersionUID = 1L;
    public String key;
    public Object value;
    public Object[] extend;
    public List<KeyValue> children;
    public int seq;

    public KeyValue() {
    }

    public KeyValue(String key, Object value, Object[] extend, int seq) {
        this.key = key;
        this.value = value;
        this.extend = extend;
        this.seq = seq;
    }
}
