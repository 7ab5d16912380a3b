/*
 * Static helpers decode ISO base media file fields from a ByteBuffer's current position. Each call
 * advances the position by the field's size. Multi-byte values assembled by hand take the most
 * significant byte first. Fixed-point readers return signed values, while the UInt readers widen
 * into a larger type so the result is never negative.
 */
package media.isobmff;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class BoxDataReader {

    public static int unsignedByte(byte value) {
        if (value < 0) {
            // Example: byte -1 (0xFF) becomes 255.
            return value + 256;
        }
        return value;
    }

    public static String readFourCC(ByteBuffer bb) {
        byte[] bytes = new byte[4];
        bb.get(bytes);
        try {
            // ISO-8859-1 maps each byte to one char, so four bytes always give a four-character
            // code.
            return new String(bytes, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String readString(ByteBuffer bb, int length) {
        byte[] bytes = new byte[length];
        bb.get(bytes);
        return ByteDecoder.decode(bytes);
    }

    public static double readFixed2_30(ByteBuffer bb) {
        byte[] bytes = new byte[4];
        bb.get(bytes);
        int v = 0;
        // Masking after each shift stops the sign-extended bits of a negative byte from leaking
        // into higher bytes, and the assembled int stays signed.
        v |= ((int) bytes[0]) << 24 & 0xff000000;
        v |= ((int) bytes[1]) << 16 & 0xff0000;
        v |= ((int) bytes[2]) << 8 & 0xff00;
        v |= ((int) bytes[3]) & 0xff;
        // Dividing by 2^30 makes 0x40000000 read as 1.0 and 0xC0000000 read as -1.0.
        return v / 1073741824d;
    }

    public static double readFixed16_16(ByteBuffer bb) {
        byte[] bytes = new byte[4];
        bb.get(bytes);
        int v = 0;
        v |= ((int) bytes[0]) << 24 & 0xff000000;
        v |= ((int) bytes[1]) << 16 & 0xff0000;
        v |= ((int) bytes[2]) << 8 & 0xff00;
        v |= ((int) bytes[3]) & 0xff;
        // Dividing by 2^16 makes 0x00010000 read as 1.0 and 0xFFFF0000 read as -1.0.
        return v / 65536.0;
    }

    public static float readFixed8_8(ByteBuffer bb) {
        byte[] bytes = new byte[2];
        bb.get(bytes);
        short v = 0;
        // The compound |= narrows the result to short, so a high byte of 0x80 or more gives a
        // negative value: 0x0100 reads as 1.0 and 0xFF00 reads as -1.0.
        v |= ((int) bytes[0]) << 8 & 0xff00;
        v |= ((int) bytes[1]) & 0xff;
        return v / 256f;
    }

    public static String readLanguage(ByteBuffer bb) {
        // Three 5-bit letters sit in the low 15 bits, with the first letter in the highest group.
        int packed = readUInt16(bb);
        int[] letters = new int[3];
        for (int i = 0; i < 3; i++) {
            // 5 bits
            letters[i] = (packed >> (2 - i) * 5) & 31;
        }
        StringBuilder sb = new StringBuilder();
        for (int letter : letters) {
            // Adding 0x60 maps 1 to 26 onto 'a' to 'z'; for example, packed 0x15C7 splits into 5,
            // 14 and 7 and decodes to "eng".
            sb.append((char) (letter + 0x60));
        }
        return sb.toString();
    }

    public static int readUInt16(ByteBuffer bb) {
        int i = 0;
        i |= unsignedByte(bb.get()) << 8;
        i |= unsignedByte(bb.get());
        return i;
    }

    public static int readUInt24(ByteBuffer bb) {
        int i = 0;
        // The high 16 bits come first, then the low byte, so bytes 01 02 03 give 0x010203, which
        // is 66051.
        i |= readUInt16(bb) << 8;
        i |= unsignedByte(bb.get());
        return i;
    }

    public static long readUInt32(ByteBuffer bb) {
        // getInt follows the buffer's byte order, and a negative result is lifted by 2^32, so
        // 0xFFFFFFFF reads as 4294967295.
        long i = bb.getInt();
        if (i < 0) {
            i = 4294967296L + i;
        }
        return i;
    }

    public static long readUInt64(ByteBuffer bb) {
        long i = 0;
        i |= readUInt32(bb) << 32;
        // A high word of 0x80000000 or more turns negative after the 32-bit shift, and such values
        // are rejected because a signed long cannot hold them.
        if (i < 0) {
            throw new RuntimeException("I don't know how to deal with UInt64! long is not sufficient and I don't want to use BigInt");
        }
        // The low word is added as an unsigned value, so a high word of 1 and a low word of 2 give
        // 4294967298.
        i += readUInt32(bb);
        return i;
    }

    public static int readUInt8(ByteBuffer bb) {
        return unsignedByte(bb.get());
    }
}
