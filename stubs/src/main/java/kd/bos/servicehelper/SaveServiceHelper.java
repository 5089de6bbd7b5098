// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.servicehelper;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            DataStore.save(o);
        }
        return objs;
    }
}
