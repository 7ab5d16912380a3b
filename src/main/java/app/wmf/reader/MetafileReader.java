package app.wmf.reader;

import android.graphics.Rect;

import app.wmf.format.core.ImageHeader;
import app.wmf.format.core.PositionTrackingReader;
import app.wmf.format.core.Record;
import app.wmf.format.core.Segment;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a Windows metafile: the optional placeable header (key 0x9AC6CDD7, bounds, units an inch),
 * the metafile header, then records of a size in 16-bit words, a function and its parameters.
 */
public final class MetafileReader extends PositionTrackingReader
{
    private static final long PLACEABLE_KEY = 0x9AC6CDD7L;

    public MetafileReader(InputStream stream)
    {
        super(stream, true);
    }

    /**
     * A record: its function and its 16-bit parameters.
     */
    public static final class MetaRecord extends Record
    {
        private final short[] params;

        MetaRecord(int function, short[] params)
        {
            super(function);
            this.params = params;
        }

        public short[] getParams()
        {
            return params;
        }
    }

    public ImageHeader readHeader() throws IOException
    {
        long key = readUnsignedInt();
        Rect bounds = null;
        int unitsPerInch = 1440;
        long start = 0;
        if (key == PLACEABLE_KEY) {
            // Handle, bounds, units an inch, reserved and checksum; the metafile header follows.
            readUnsignedShort();
            int left = readShort();
            int top = readShort();
            int right = readShort();
            int bottom = readShort();
            bounds = new Rect(left, top, right, bottom);
            unitsPerInch = readUnsignedShort();
            skipBytes(6);
            start = this.position;
            readUnsignedShort();
            readUnsignedShort();
        }
        // The rest of the metafile header: version, file size, object count, largest record,
        // unused word.
        readUnsignedShort();
        readUnsignedInt();
        int objects = readUnsignedShort();
        readUnsignedInt();
        readUnsignedShort();
        checkSegmentEnd(start, new Segment(0, 18));
        return new ImageHeader(bounds, unitsPerInch, objects);
    }

    /**
     * The next record; null after the end record or at the end of the stream.
     */
    public Record readRecord() throws IOException
    {
        long start = this.position;
        long words = readUnsignedInt();
        int function = readUnsignedShort();
        if (words < 3 || function == 0) {
            return null;
        }
        int count = (int) Math.min(words - 3, 65535);
        short[] params = new short[count];
        for (int i = 0; i < count; i++) {
            params[i] = readShort();
        }
        checkSegmentEnd(start, new Segment(function, words * 2));
        return new MetaRecord(function, params);
    }
}
