/*
 * Decodes integers, floats, rectangles, points, matrices, colors and UTF-16 strings on top of the
 * abstract readRawByte and readBuffer, with byte order chosen at run time by the littleEndian flag
 * despite the class name. Point reads with tracking extend a bounding box kept in minX, maxX, minY
 * and maxY, mapped through the matrix given to setMatrix. A subclass supplies the stream and the
 * raw reads, and every multi-byte value is assembled from readUnsignedByte, so end of stream
 * surfaces as EOFException.
 */
package app.wmf.reader;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class LittleEndianReader implements DataReader {
    /**
     * True makes the first byte of each multi-byte value the least significant.
     */
    protected boolean littleEndian;
    protected InputStream stream;

    /**
     * Max starts at an extreme low and min at an extreme high, so the first tracked point replaces
     * all four.
     */
    public float maxX = -9.223372E+18F;
    public float minX = 9.223372E+18F;
    public float maxY = -9.223372E+18F;
    public float minY = 9.223372E+18F;
    /**
     * Nine values in the order Matrix.getValues fills them, starting as identity; addPoint uses
     * only the first six, ignoring perspective.
     */
    protected float[] matrix = { 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F };
    protected boolean hasMatrix = false;

    /**
     * Records the point in the bounds, transformed if a matrix is set, but returns the raw
     * coordinates.
     */
    private Point toPoint(int x, int y) {
        addPoint((float) x, y);
        return new Point(x, y);
    }

    /**
     * Bytes 01 02 03 04 give 0x04030201 when little-endian and 0x01020304 otherwise; a top byte of
     * 0x80 or more yields a negative int.
     */
    private int readInt32() throws IOException {
        int a = readUnsignedByte();
        int b = readUnsignedByte();
        int c = readUnsignedByte();
        int d = readUnsignedByte();

        return !this.littleEndian ? (a << 24) + (b << 16) + (c << 8)
                + d : (d << 24) + (c << 16) + (b << 8) + a;
    }

    /**
     * Reads x then y, each a signed 32-bit value.
     */
    public final Point readPoint(boolean useMatrix) throws IOException {
        int x = readInt32();
        int y = readInt32();

        if (!useMatrix) {
            return new Point(x, y);
        } else {
            return toPoint(x, y);
        }
    }

    /**
     * Extends the tracked bounding box by the given point, transformed by the
     * current matrix if one has been set.
     */
    public final void addPoint(float x, float y) {
        float px = x;
        float py = y;
        if (this.hasMatrix) {
            // With a scale of 2 and x translation of 10, x = 3 maps to 3 * 2 + 0 + 10 = 16.
            px = x * this.matrix[0] + y * this.matrix[1] + this.matrix[2];
            py = x * this.matrix[3] + y * this.matrix[4] + this.matrix[5];
        }

        if (px > this.maxX) {
            this.maxX = px;
        }

        if (py > this.maxY) {
            this.maxY = py;
        }

        if (px < this.minX) {
            this.minX = px;
        }

        if (py < this.minY) {
            this.minY = py;
        }
    }

    public final void readFully(int len, byte[] b, int off) throws IOException {
        // Rejects a negative length, and an offset that would write past b; when len exceeds
        // b.length any offset fails.
        checkLength(len);
        if (off < 0 || off > b.length - len) {
            throw new IOException("Invalid offset: " + off + " length: " + len);
        }

        int readCounter = 0;
        byte[] intermediate = new byte[Math.min(len, 2048)];

        // Example: len 5000 is read as 2048, 2048 and 904 bytes; a short read just shrinks that
        // step, and a read of zero or less stops early, leaving the rest of b unchanged with no
        // exception.
        while (readCounter < len) {
            int chunk = Math.min(len - readCounter, 2048);
            // The buffer is reallocated only when the chunk size changes, usually for the last
            // chunk.
            if (intermediate.length != chunk)
                intermediate = new byte[chunk];

            int sizeRead = readBuffer(intermediate);
            if (sizeRead <= 0)
                break;

            System.arraycopy(intermediate, 0, b, readCounter + off, sizeRead);
            readCounter += sizeRead;
        }
    }

    private static void checkLength(int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
    }

    public final void setMatrix(Matrix matrix) {
        // Copies the nine values, so later changes to the caller's Matrix are not seen; nothing in
        // this class clears hasMatrix again.
        matrix.getValues(this.matrix);
        this.hasMatrix = true;
    }

    /**
     * Narrows an unsigned 32-bit value, so 0xFFFFFFFF comes back as -1; readTruncatedInt and
     * readSmallInt behave the same.
     */
    public final int readIntFromLong() throws IOException {
        return (int) readUnsignedInt();
    }

    /**
     * Goes through readFully, so if the stream ends early the unread tail stays zero instead of
     * raising EOFException.
     */
    public final byte[] readBytes(int len) throws IOException {
        checkLength(len);
        byte[] b = new byte[len];
        readFully(len, b, 0);
        return b;
    }

    public final int readUnsignedByte() throws IOException {
        int i = readRawByte();
        // readRawByte returns -1 at end of stream, otherwise 0 to 255.
        if (i < 0) {
            throw new EOFException();
        }
        return i;
    }

    /**
     * Reads one byte at a time, so unlike readBytes an early end throws EOFException.
     */
    public final byte[] readByteArray(int len) throws IOException {
        checkLength(len);
        byte[] arr = new byte[len];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = readByte();
        }
        return arr;
    }

    public final boolean readBoolean() throws IOException {
        int i = readByte();
        return i != 0;
    }

    public final Point[] readPoints(int len) throws IOException {
        checkLength(len);
        Point[] arr = new Point[len];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = readPoint(true);
        }
        return arr;
    }

    public final byte readByte() throws IOException {
        int i = readRawByte();
        if (i < 0) {
            throw new EOFException();
        }
        return (byte) i;
    }

    /**
     * Each element is a single unsigned byte from 0 to 255, not a 32-bit value.
     */
    public final int[] readIntArray(int len) throws IOException {
        checkLength(len);
        int[] arr = new int[len];
        for (int i = 0; i < len; i++) {
            int b = readRawByte();
            if (b < 0) {
                throw new EOFException();
            }
            arr[i] = b;
        }
        return arr;
    }

    /**
     * Takes red, green and blue in that order and discards a fourth byte, so FF 00 80 xx gives
     * opaque Color.rgb(255, 0, 128).
     */
    public final int readColor() throws IOException {
        int r = readUnsignedByte();
        int g = readUnsignedByte();
        int b = readUnsignedByte();
        readByte();
        return Color.rgb(r, g, b);
    }

    public final String readString(int max) throws IOException {

        checkLength(max);
        // Caps max so that doubling it cannot overflow an int.
        if (max > Integer.MAX_VALUE / 2) {
            throw new IOException("Invalid length: " + max);
        }
        int length = max * 2;
        byte[] bytes = readBytes(length);
        // Always consumes max * 2 bytes, then cuts at the first zero pair on an even offset: with
        // max 4, bytes 41 00 42 00 00 00 43 00 give "AB" and all 8 bytes are used. The string is
        // decoded as UTF-16LE whatever littleEndian says.
        for (int i = 0; i < length; i += 2) {
            if (bytes[i] == 0 && bytes[i + 1] == 0) {
                length = i;
                break;
            }
        }

        return new String(bytes, 0, length, "UTF-16LE");
    }

    public final Matrix readMatrix() throws IOException {
        Matrix matrix = new Matrix();
        float[] values = { Float.intBitsToFloat(readInt32()), Float.intBitsToFloat(readInt32()),
                Float.intBitsToFloat(readInt32()), Float.intBitsToFloat(readInt32()),
                Float.intBitsToFloat(readInt32()), Float.intBitsToFloat(readInt32()), 0.0F, 0.0F, 1.0F };

        // Six floats v0 to v5 land as scaleX v0, skewX v1, skewY v2, scaleY v3, transX v4 and
        // transY v5, with the last row fixed at 0, 0, 1.
        float c = values[2];
        float e = values[4];
        float d = values[3];
        values[2] = e;
        values[4] = d;
        values[3] = c;

        matrix.setValues(values);
        return matrix;
    }

    public final Point[] readPointsScaled(int len) throws IOException {
        checkLength(len);
        Point[] arr = new Point[len];
        for (int i = 0; i < arr.length; i++) {
            // Java evaluates arguments left to right, so x is read before y; bytes FF FF give -1.
            arr[i] = toPoint(readShort(), readShort());
        }
        return arr;
    }

    public final Point readTrackedPoint() throws IOException {
        return readPoint(true);
    }

    public final Rect readRect() throws IOException {
        // Each side is unsigned 16-bit, so FF FF gives 65535 here where readShort would give -1.
        int left = readUnsignedShort();
        int top = readUnsignedShort();
        int right = readUnsignedShort();
        int bottom = readUnsignedShort();
        return new Rect(left, top, right, bottom);
    }

    public final Rect readRectInt() throws IOException {
        int left = readInt32();
        int top = readInt32();
        int right = readInt32();
        int bottom = readInt32();
        return new Rect(left, top, right, bottom);
    }

    /**
     * Little-endian 34 12 gives 0x1234; the cast keeps the sign, so FE FF gives -2.
     */
    public final short readShort() throws IOException {
        int val1 = readUnsignedByte();
        int val2 = readUnsignedByte();

        return (short) (!this.littleEndian ? (val2 + (val1 << 8)) : (val1 + (val2 << 8)));
    }

    public final int readMixedShort() throws IOException {
        int low, high;
        if (!this.littleEndian) {
            // The high byte is read signed and the low byte unsigned, so little-endian FE FF gives
            // -1 << 8 | 254 = -2.
            high = readByte();
            low = readUnsignedByte();
        } else {
            low = readUnsignedByte();
            high = readByte();
        }

        return !this.littleEndian ? (high << 8 | low) : (low | high << 8);
    }

    public final int readTruncatedInt() throws IOException {
        return (int) readUnsignedInt();
    }

    /**
     * Two 32-bit values become right and bottom of a rectangle anchored at the origin.
     */
    public final Rect readBounds() throws IOException {
        int right = readInt32();
        int bottom = readInt32();
        return new Rect(0, 0, right, bottom);
    }

    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt32());
    }

    public final int readSmallInt() throws IOException {
        return (int) readUnsignedInt();
    }

    public final int readIntValue() throws IOException {
        return readInt32();
    }

    /**
     * Assembled in a long, so 0xFFFFFFFF stays 4294967295.
     */
    public final long readUnsignedInt() throws IOException {
        long a = readUnsignedByte();
        long b = readUnsignedByte();
        long c = readUnsignedByte();
        long d = readUnsignedByte();

        return !this.littleEndian ? (a << 24) + (b << 16) + (c << 8)
                + d : (d << 24) + (c << 16) + (b << 8) + a;
    }

    /**
     * Little-endian 34 12 gives 0x1234; the result is always 0 to 65535.
     */
    public final int readUnsignedShort() throws IOException {
        int a = readUnsignedByte();
        int b = readUnsignedByte();
        return !this.littleEndian ? b + (a << 8) : (b << 8) + a;
    }

    public final int readUnsignedWord() throws IOException {
        return readUnsignedShort();
    }

    public final InputStream getStream()
    {
        return this.stream;
    }
}
