// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse;
    public void setCollapse(boolean collapse) { this.collapse = collapse; }
    public boolean isCollapse() { return collapse; }
}
