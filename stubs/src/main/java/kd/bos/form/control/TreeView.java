// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;

/** A tree: the nodes added, the checked node ids, the focused node. */
public class TreeView extends Control {
    /** Client-side state of the tree. */
    public class TreeState {
        public List<String> getCheckedNodeIds() { return new ArrayList<>(checked); }
    }

    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private TreeNode focus;
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addTreeNodeCheckListener(TreeNodeCheckListener l) { if (!checkListeners.contains(l)) checkListeners.add(l); }
    public TreeState getTreeState() { return new TreeState(); }

    public void deleteAllNodes() { roots.clear(); checked.clear(); focus = null; }
    public void addNode(TreeNode node) { roots.add(node); }
    public void focusNode(TreeNode node) { focus = node; }
    public void treeNodeClick(String parentId, String nodeId) { focus = findNode(nodeId); }
    public void checkNode(TreeNode node) { checked.add(node.getId()); }
    public void checkNodes(List<TreeNode> nodes) { for (TreeNode n : nodes) checkNode(n); }
    public void uncheckNode(String nodeId) { checked.remove(nodeId); }
    public boolean isChecked(String nodeId) { return checked.contains(nodeId); }

    /** Replaces the node with the same id by the given one (text, disabled state, children). */
    public void updateNode(TreeNode node) {
        TreeNode old = findNode(node.getId());
        if (old == null || old == node) return;
        old.setText(node.getText());
        old.setDisabled(node.isDisabled());
        old.setChildren(node.getChildren());
        old.setData(node.getData());
    }

    /** Sets the check state of a node as a client check does; the listeners are not called (the host does not echo its own calls). */
    public void treeNodeCheck(String parentId, String nodeId, boolean check) {
        if (check) checked.add(nodeId); else checked.remove(nodeId);
    }

    /** A user check: records it and fires treeNodeCheck to the listeners. */
    public void fireTreeNodeCheck(String nodeId, boolean check) {
        TreeNode n = findNode(nodeId);
        if (check) checked.add(nodeId); else checked.remove(nodeId);
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, n == null ? null : n.getParentid(), nodeId, check);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) l.treeNodeCheck(e);
    }

    public TreeNode findNode(String nodeId) {
        for (TreeNode r : roots) {
            TreeNode n = r.getTreeNode(nodeId);
            if (n != null) return n;
        }
        return null;
    }

    /** The tree as indented lines: [x] checked, (disabled), * focused. */
    public String print() {
        StringBuilder sb = new StringBuilder();
        for (TreeNode r : roots) print(r, 0, sb);
        return sb.toString();
    }

    private void print(TreeNode n, int depth, StringBuilder sb) {
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(checked.contains(n.getId()) ? "[x] " : "[ ] ").append(n.getId()).append(' ').append(n.getText());
        if (n.isDisabled()) sb.append(" (disabled)");
        if (focus != null && focus.getId().equals(n.getId())) sb.append(" *");
        sb.append('\n');
        if (n.getChildren() != null) for (TreeNode c : n.getChildren()) print(c, depth + 1, sb);
    }

    @Override
    public String describe() { return checked.isEmpty() ? "" : "checked=" + checked; }
}
