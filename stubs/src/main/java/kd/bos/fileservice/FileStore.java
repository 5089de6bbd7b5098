// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/** Keeps uploaded bytes in a temporary folder; a URL "/<kind>/<uuid>/<name>" reads them back. */
public class FileStore {
    private static Path root;

    private static synchronized Path root() throws IOException {
        if (root == null) {
            root = Files.createTempDirectory("kd-files");
        }
        return root;
    }

    public static String save(String kind, String name, InputStream in) {
        try {
            String file = name == null ? "file" : name.replace('/', '_').replace('\\', '_');
            Path dir = Files.createDirectories(root().resolve(kind).resolve(UUID.randomUUID().toString()));
            Files.copy(in, dir.resolve(file));
            return "/" + kind + "/" + dir.getFileName() + "/" + file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String save(String kind, String name, byte[] bytes) {
        return save(kind, name, new ByteArrayInputStream(bytes));
    }

    /** The local file of a URL given by save (a query after it is left out). */
    public static Path path(String url) {
        try {
            String u = (url.startsWith("/") ? url.substring(1) : url).replaceFirst("\\?.*", "");
            return root().resolve(u);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] read(String url) {
        try {
            return Files.readAllBytes(path(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static InputStream open(String url) {
        return new ByteArrayInputStream(read(url));
    }

    public static boolean exists(String url) {
        return url != null && Files.exists(path(url));
    }
}
