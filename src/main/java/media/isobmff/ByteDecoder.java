package media.isobmff;

import java.nio.charset.Charset;

/**
 * Decodes the strings of boxes: UTF-8, ending at the first NUL byte if there is one.
 */
public final class ByteDecoder {

    private ByteDecoder() {
    }

    public static String decode(byte[] bytes) {
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, Charset.forName("UTF-8"));
    }
}
