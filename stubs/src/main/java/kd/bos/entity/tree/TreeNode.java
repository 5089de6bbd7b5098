// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A node of a tree control; serializable to JSON through its getters and setters. */
public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private boolean disabled;
    private int index;
    private Object data;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, int index) {
        this(parentid, id, text);
        this.index = index;
    }

    public TreeNode(String parentid, String id, String text, boolean hasChildren, int index) {
        this(parentid, id, text, index);
        if (hasChildren) {
            children = new ArrayList<>();
        }
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    /** The node with this id in this subtree, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode c : children) {
                TreeNode n = c.getTreeNode(nodeId);
                if (n != null) {
                    return n;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return id + ":" + text;
    }
}
