// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.servicehelper;

import kd.bos.data.DataStore;

public class DBServiceHelper {
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return DataStore.newId();
    }
}
