// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        return new AppInfo(appId);
    }

    public static class AppInfo {
        private final String id;

        public AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
