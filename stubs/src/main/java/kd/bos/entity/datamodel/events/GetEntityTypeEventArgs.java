// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs {
    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;
    public GetEntityTypeEventArgs(MainEntityType original) { this.originalEntityType = original; }
    public MainEntityType getOriginalEntityType() { return originalEntityType; }
    public MainEntityType getNewEntityType() { return newEntityType; }
    public void setNewEntityType(MainEntityType type) { this.newEntityType = type; }
}
