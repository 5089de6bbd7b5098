// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.orm.datamanager;

/** Reference caching switch; the in-memory store has no reference cache, so this changes nothing. */
public class CachedLoadReferenceObjectManager {
    public static void disableRefBasedataCache(boolean disable) {
    }
}
