/*
 * Reads a whole input stream into bytes or into a UTF-8 string, and closes streams while ignoring
 * close errors; readString builds on readBytes and rethrows its checked IOException as
 * IllegalStateException.
 */
package tv.zalvetra.console.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class StreamUtils {
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies in 8192-byte chunks until read returns -1. The stream is never closed here, so
        // the caller still has to close it.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** Reads the stream as UTF-8. A read failure is thrown unchecked. */
    public static String readString(InputStream in) {
        try {
            return new String(readBytes(in), Charset.forName("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null argument does nothing, and an IOException from close is dropped.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Ignored
            }
        }
    }
}
