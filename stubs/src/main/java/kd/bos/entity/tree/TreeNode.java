// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A tree node; nodes are equal by id. Children stay null for a leaf. */
public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private boolean disabled;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() { }
    public TreeNode(String parentid, String id, String text) { this.parentid = parentid; this.id = id; this.text = text; }
    public TreeNode(String parentid, String id, String text, Object data) { this(parentid, id, text); this.data = data; }
    public TreeNode(String parentid, String id, String text, boolean isOpened, Object data) { this(parentid, id, text, data); this.isOpened = isOpened; }

    public String getParentid() { return parentid; }
    public void setParentid(String parentid) { this.parentid = parentid; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public boolean getIsOpened() { return isOpened; }
    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }
    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
    public List<TreeNode> getChildren() { return children; }
    public void setChildren(List<TreeNode> children) { this.children = children; }
    public void addChild(TreeNode child) { if (children == null) children = new ArrayList<>(); children.add(child); }
    public void addChildren(List<TreeNode> nodes) { for (TreeNode n : nodes) addChild(n); }

    /** The node with this id in this subtree, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (Objects.equals(id, nodeId)) return this;
        if (children != null) {
            for (TreeNode c : children) {
                TreeNode n = c.getTreeNode(nodeId);
                if (n != null) return n;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) { return o instanceof TreeNode && Objects.equals(id, ((TreeNode) o).id); }
    @Override
    public int hashCode() { return Objects.hashCode(id); }
    @Override
    public String toString() { return id; }
}
