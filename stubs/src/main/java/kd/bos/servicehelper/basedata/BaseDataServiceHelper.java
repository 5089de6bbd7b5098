// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.servicehelper.basedata;

/** Base data sharing control: an open system controls no base data by org. */
public class BaseDataServiceHelper {
    public static boolean checkBaseDataCtrl(String entityNumber) {
        return false;
    }
}
