// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean fromDatabase;
    private boolean bizChanged;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChangeFlags(long[] flags) {
        bizChanged = flags != null && flags.length > 0 && flags[0] != 0;
    }

    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }
}
