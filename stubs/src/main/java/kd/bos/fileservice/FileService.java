// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/** The attachment file service: upload gives a URL, which reads the bytes back. */
public class FileService {
    public String upload(FileItem item) {
        return FileStore.save("attachment", item.getFileName(), item.getInputStream());
    }

    public InputStream getInputStream(String url) {
        return FileStore.open(url);
    }
}
