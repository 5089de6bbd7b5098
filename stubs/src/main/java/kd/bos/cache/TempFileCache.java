// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.cache;

import java.io.InputStream;

import kd.bos.fileservice.FileStore;

/** Temporary files: saved bytes get a URL that reads them back, with a configKey as the host's (the timeout is not enforced). */
public class TempFileCache {
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        return FileStore.save("tempfile", name, in) + "?configKey=redis.serversConfig";
    }

    public InputStream getInputStream(String url) {
        return FileStore.open(url);
    }
}
