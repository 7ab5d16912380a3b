package media.isobmff.box;

import media.io.DataSource;
import media.isobmff.BoxDataReader;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The header of an ISO base media box: a 32-bit size and a four-character type, a 64-bit size
 * after them when the size is 1, and a size of 0 for a box that runs to the end of the file.
 */
public final class BoxHeader {
    private final String type;
    private final long offset;
    private final long size;
    private final int headerSize;

    private BoxHeader(String type, long offset, long size, int headerSize) {
        this.type = type;
        this.offset = offset;
        this.size = size;
        this.headerSize = headerSize;
    }

    /**
     * Reads the header at the source's position; null when fewer than 8 bytes are left, or
     * fewer than 16 when the header carries a 64-bit size.
     */
    public static BoxHeader read(DataSource source) throws IOException {
        long offset = source.position();
        if (source.size() - offset < 8) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(8);
        source.read(buffer);
        buffer.flip();
        long size = BoxDataReader.readUInt32(buffer);
        String type = BoxDataReader.readFourCC(buffer);
        int headerSize = 8;
        if (size == 1) {
            if (source.size() - offset < 16) {
                return null;
            }
            ByteBuffer large = ByteBuffer.allocate(8);
            source.read(large);
            large.flip();
            size = BoxDataReader.readUInt64(large);
            headerSize = 16;
        } else if (size == 0) {
            size = source.size() - offset;
        }
        return new BoxHeader(type, offset, size, headerSize);
    }

    public String getType() {
        return type;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * The whole box, header included.
     */
    public long getSize() {
        return size;
    }

    public int getHeaderSize() {
        return headerSize;
    }
}
