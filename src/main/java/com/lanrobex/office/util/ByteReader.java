package com.lanrobex.office.util;

/**
 * Reads four bytes, least significant first. Needs pos + 3 < b.length. Example: {0x01, 0x02, 0x03,
 * 0x04} gives 0x04030201.
 */
public final class ByteReader {
    public static int readIntLittleEndian(byte b[], int pos) {
        final int byte0 = b[pos++] & 0xff;
        final int byte1 = b[pos++] & 0xff;
        final int byte2 = b[pos++] & 0xff;
        final int byte3 = b[pos++] & 0xff;
        int value = 0;
        value += (byte0 << 0);
        value += (byte1 << 8);
        value += (byte2 << 16);
        // A top byte of 0x80 or more makes the result negative.
        value += (byte3 << 24);
        return value;
    }

    /**
     * Same as readIntLittleEndian; the name the record readers call.
     */
    public static int readInt(byte b[], int pos) {
        return readIntLittleEndian(b, pos);
    }

    /**
     * Two bytes, least significant first, as a signed value.
     */
    public static short readShort(byte b[], int pos) {
        return (short) readUShort(b, pos);
    }

    /**
     * Two bytes, least significant first, as a value from 0 to 65535.
     */
    public static int readUShort(byte b[], int pos) {
        return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8);
    }
}
