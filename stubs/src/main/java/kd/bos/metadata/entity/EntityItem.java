// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.metadata.entity;

/** Design-time metadata of an entity item (a field or an entity). */
public class EntityItem<T> {
    protected String id;
    protected String key;
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
}
