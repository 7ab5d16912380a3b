/*
 * Adds a running byte position to LittleEndianReader by implementing its raw reads: each byte
 * obtained through readRawByte, readBuffer or skipBytes advances position, so every typed read in
 * the base class moves it too. Subclasses supply readHeader and readRecord. checkSegmentEnd takes
 * a start position and a Segment and moves the stream to start plus the segment size. The
 * constructor stores the stream and byte-order flag in the base class fields.
 */
package app.wmf.format.core;

import android.util.Log;

import app.wmf.reader.DataReader;
import app.wmf.reader.LittleEndianReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public abstract class PositionTrackingReader extends LittleEndianReader  implements DataReader
{
    protected long position = 0L;
    protected Segment segment;

    public PositionTrackingReader(InputStream stream, boolean littleEndian)
    {
        this.stream = stream;
        this.littleEndian = littleEndian;
    }

    /**
     * Counts one byte for each call, and the value is passed through from the stream's read.
     */
    public final int readRawByte()
            throws IOException
    {
        this.position = (1L + this.position);
        return getStream().read();
    }

    public final int readBuffer(byte[] buffer) throws IOException
    {
        // Only a positive count is added, so a -1 end-of-stream result leaves position unchanged.
        int sizeRead = getStream().read(buffer);
        if (sizeRead > 0)
            this.position += sizeRead;
        return sizeRead;
    }

    public final void skipBytes(int amt) throws IOException
    {
        InputStream stream = getStream();

        // Zero or negative amounts skip nothing.
        if (amt <= 0)
            return;

        if (stream instanceof InflaterInputStream){
            // compressed streams are skipped by reading through a buffer
            int bufSize = Math.min(amt, 4096);
            byte[] buffer = new byte[bufSize];
            int amtRead;
            do {
                amtRead = stream.read(buffer, 0, Math.min(amt, bufSize));
                if (amtRead <= 0)
                    break;
                amt -= amtRead;
                position += amtRead;
            }
            while ((amt > 0) && (amtRead > 0));
            return;
        }

        do
        {
            // skip may move fewer bytes than asked, so the loop repeats; a result of zero or less
            // returns early without an error.
            long sizeRead = stream.skip(amt);
            amt -= sizeRead;
            this.position += sizeRead;
            if (sizeRead <= 0L)
                return;
        }
        while (amt > 0);
    }

    public abstract Record readRecord() throws IOException;

    public abstract ImageHeader readHeader() throws IOException;

    /**
     * Reads forward to the end of the segment that started at the given position,
     * or logs an error when more than the segment length has been read already.
     */
    protected final void checkSegmentEnd(long start, Segment segment)
            throws IOException
    {
        long size = segment.size;
        // Example: start 100, size 20, position 112 gives remaining 8, so skipBytes(8) lands on
        // 120; a skip that makes no progress stops the loop, and a position past 120 only logs,
        // with nothing rewound.
        if (this.position < start + size)
        {
            long remaining = start + size - this.position;
            while (remaining > 0L)
            {
                long before = this.position;
                skipBytes((int) Math.min(remaining, Integer.MAX_VALUE));
                long skipped = this.position - before;
                if (skipped <= 0L)
                    break;
                remaining -= skipped;
            }
        }
        else if (this.position > start + size)
        {
            Log.e("READ", "OVERREAD HERE! POSSIBLE CRASH! current pos: " + this.position + " should be at pos: " + (start + segment.size) + " starting pos: " + start + " len: " + segment.size);
        }
    }
}
