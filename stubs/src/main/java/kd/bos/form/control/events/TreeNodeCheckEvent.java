// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends java.util.EventObject {
    private final Object parentNodeId;
    private final Object nodeId;
    private final Boolean checked;
    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, Boolean checked) { super(source); this.parentNodeId = parentNodeId; this.nodeId = nodeId; this.checked = checked; }
    public Object getNodeId() { return nodeId; }
    public Boolean getChecked() { return checked; }
}
