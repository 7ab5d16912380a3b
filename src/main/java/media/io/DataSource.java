package media.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Random access to the bytes of a media file.
 */
public interface DataSource {

    /**
     * Reads from the current position into the buffer; -1 at the end.
     */
    int read(ByteBuffer buffer) throws IOException;

    long position() throws IOException;

    void position(long position) throws IOException;

    long size() throws IOException;
}
