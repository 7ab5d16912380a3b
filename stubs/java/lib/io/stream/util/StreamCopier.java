/*
 * Stand-in for lib.io.stream.util.StreamCopier (a stream helper library with no public
 * coordinate): copies one stream into another.
 */
package lib.io.stream.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopier {

    private StreamCopier() {
    }

    /**
     * Copies everything from in to out through the buffer (a new one when null) and flushes out;
     * neither stream is closed. Returns the number of bytes copied.
     */
    public static long copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        if (buffer == null || buffer.length == 0) {
            buffer = new byte[8192];
        }
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        out.flush();
        return total;
    }
}
