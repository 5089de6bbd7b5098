// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.list.option;

public class ListUserOption {
    private boolean defaultExportListAll;
    public boolean isDefaultExportListAll() { return defaultExportListAll; }
}
