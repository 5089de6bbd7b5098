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
    /** Node updates in call order; the host sends them after the added nodes at the end of the request. */
    private final List<TreeNode> updates = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addTreeNodeCheckListener(TreeNodeCheckListener l) { if (!checkListeners.contains(l)) checkListeners.add(l); }
    public TreeState getTreeState() { return new TreeState(); }

    public void deleteAllNodes() { roots.clear(); checked.clear(); focus = null; updates.clear(); }
    public void addNode(TreeNode node) { roots.add(node); }
    public void focusNode(TreeNode node) { focus = node; }
    public void treeNodeClick(String parentId, String nodeId) { focus = findNode(nodeId); }
    public void checkNode(TreeNode node) { checked.add(node.getId()); }
    public void checkNodes(List<TreeNode> nodes) { for (TreeNode n : nodes) checkNode(n); }
    public void uncheckNode(String nodeId) { checked.remove(nodeId); }
    public boolean isChecked(String nodeId) { return checked.contains(nodeId); }

    /** Replaces the node with the same id by the given one (text, disabled state, children) as it is now. */
    public void updateNode(TreeNode node) {
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
        copy.setDisabled(node.isDisabled());
        copy.setChildren(node.getChildren());
        copy.setData(node.getData());
        updates.add(copy);
    }

    private void flush() {
        List<TreeNode> pending = new ArrayList<>(updates);
        updates.clear();
        for (TreeNode node : pending) {
            TreeNode old = find(node.getId());
            if (old == null) continue;
            old.setText(node.getText());
            old.setDisabled(node.isDisabled());
            if (node.getChildren() != old.getChildren()) old.setChildren(node.getChildren());
            old.setData(node.getData());
        }
    }

    /**
     * Raises the tree's check event from the server side: records the check and fires treeNodeCheck to the listeners as a
     * user's check does, within the same request (the node updates still pending are not sent before it).
     */
    public void treeNodeCheck(String parentId, String nodeId, boolean check) {
        check(find(nodeId), parentId, nodeId, check);
    }

    /** A user check: records it and fires treeNodeCheck to the listeners. */
    public void fireTreeNodeCheck(String nodeId, boolean check) {
        TreeNode n = findNode(nodeId);
        check(n, n == null ? null : n.getParentid(), nodeId, check);
    }

    private void check(TreeNode n, String parentId, String nodeId, boolean check) {
        if (check) checked.add(nodeId); else checked.remove(nodeId);
        if (n != null) cascade(n, check);
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, parentId, nodeId, check);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) l.treeNodeCheck(e);
    }

    /** The client checks or unchecks the enabled nodes below a checked node along with it. */
    private void cascade(TreeNode n, boolean check) {
        if (n.getChildren() == null) return;
        for (TreeNode c : n.getChildren()) {
            if (c.isDisabled()) continue;
            if (check) checked.add(c.getId()); else checked.remove(c.getId());
            cascade(c, check);
        }
    }

    public TreeNode findNode(String nodeId) {
        flush();
        return find(nodeId);
    }

    private TreeNode find(String nodeId) {
        for (TreeNode r : roots) {
            TreeNode n = r.getTreeNode(nodeId);
            if (n != null) return n;
        }
        return null;
    }

    /** The tree as indented lines: [x] checked, (disabled), * focused. */
    public String print() {
        flush();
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
