/*
 * Wraps Android's Base64 for URL-safe, single-line encoding, with a nested helper that drains an
 * InputStream into a string. The class name shadows android.util.Base64, which is why the platform
 * class is written out in full.
 */
package es.dravonix.app.juasapp.huawei.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Web-safe Base64 encoding, and reading a whole stream as text.
 */
public class Base64 {

    /** Encodes with the URL-safe alphabet (- and _), on one line, with or without = padding. */
    public static String encodeWebSafe(byte[] source, boolean doPadding) {
        int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
        if (!doPadding) {
            flags |= android.util.Base64.NO_PADDING;
        }
        return android.util.Base64.encodeToString(source, flags);
    }

    public static class StreamsHelper {
        /** Reads the stream to its end as UTF-8 text. */
        public static String readStream(InputStream in) throws IOException {
            // The bytes are decoded once at the end, so a multi-byte character split across two
            // 4096-byte reads stays whole. The stream is left open for the caller.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
