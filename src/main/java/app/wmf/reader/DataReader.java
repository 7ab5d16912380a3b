/*
 * Declares typed reads of binary data: signed and unsigned integers of one, two and four bytes,
 * floats, colors, UTF-16 strings, points, rectangles and matrices, plus raw byte access and
 * skipping. LittleEndianReader implements every typed read and leaves readRawByte, readBuffer and
 * skipBytes to subclasses such as PositionTrackingReader.
 */
package app.wmf.reader;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;

public abstract interface DataReader {

    public abstract byte readByte() throws IOException;

    public abstract byte[] readBytes(int amt) throws IOException;

    public abstract byte[] readByteArray(int amt) throws IOException;

    public abstract int readBuffer(byte[] buffer) throws IOException;

    public abstract boolean readBoolean() throws IOException;

    /**
     * With useMatrix true the point also extends the tracked bounds.
     */
    public abstract Point readPoint(boolean useMatrix) throws IOException;

    /**
     * In LittleEndianReader this is readPoint(true).
     */
    public abstract Point readTrackedPoint() throws IOException;

    public abstract Point[] readPoints(int count) throws IOException;

    /**
     * readPoints reads two 32-bit values per point and readPointsScaled two signed 16-bit values;
     * both extend the tracked bounds.
     */
    public abstract Point[] readPointsScaled(int count) throws IOException;

    public abstract Rect readRect() throws IOException;

    public abstract short readShort() throws IOException;

    public abstract int readMixedShort() throws IOException;

    public abstract int readTruncatedInt() throws IOException;

    public abstract Rect readBounds() throws IOException;

    public abstract float readFloat() throws IOException;

    /**
     * The argument counts 16-bit units, so twice that many bytes are consumed.
     */
    public abstract String readString(int intVal) throws IOException;

    public abstract int readSmallInt() throws IOException;

    public abstract int readIntValue() throws IOException;

    public abstract int readIntFromLong() throws IOException;

    public abstract int[] readIntArray(int count) throws IOException;

    public abstract long readUnsignedInt() throws IOException;

    public abstract int readUnsignedShort() throws IOException;

    public abstract int readUnsignedByte() throws IOException;

    public abstract int readUnsignedWord() throws IOException;

    public abstract int readRawByte() throws IOException;

    public abstract Rect readRectInt() throws IOException;

    public abstract void skipBytes(int count) throws IOException;

    public abstract Matrix readMatrix() throws IOException;

    public abstract void readFully(int length, byte[] bytes, int dstOffset) throws IOException;

    public abstract int readColor() throws IOException;

    /**
     * In LittleEndianReader the matrix only transforms points for bounds tracking; returned points
     * stay untransformed.
     */
    public abstract void setMatrix(Matrix matrix);

}
