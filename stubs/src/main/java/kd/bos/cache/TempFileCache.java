// Stand-in for the host platform's TempFileCache: keeps uploaded or generated files in memory under a URL that reads their bytes back.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TempFileCache {

    private static final AtomicLong FILES = new AtomicLong();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores the stream's bytes and returns the URL they are read back by (the timeout is not enforced here). */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            String url = "tempfile/" + FILES.incrementAndGet() + "/" + fileName;
            files.put(url, out.toByteArray());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The stored file's bytes, or null for an unknown URL. */
    public InputStream getInputStream(String url) {
        byte[] bytes = url == null ? null : files.get(url);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
