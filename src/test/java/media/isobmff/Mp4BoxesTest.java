/*
 * Builds a small MP4 in a temporary file from hand-assembled boxes, then walks it through a
 * DataSource over the file's channel. The recursive walk reads each BoxHeader, has the test's
 * factory copy that box's content into its own buffer, and descends into moov, trak and mdia,
 * keying every box by its path. The test then checks the order of the keys and that no header
 * follows the last box. Last, it decodes fields from the buffers with BoxDataReader, whose reads
 * advance the buffer's position, so the order of the reads and skips decides which field each call
 * sees.
 */
package media.isobmff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import media.io.DataSource;
import media.isobmff.box.Box;
import media.isobmff.box.BoxHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An MP4 file made by the test is walked box by box, as a caller of the box reader does: each
 * header read from the file, a factory making the box from it, the fields read from its content.
 */
public class Mp4BoxesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A box whose content the factory read whole. */
	private static final class ContentBox implements Box {
		final BoxHeader header;
		/**
		 * Holds only the bytes after the header, readable from position 0 once the factory has
		 * flipped it.
		 */
		final ByteBuffer content;

		ContentBox(BoxHeader header, ByteBuffer content) {
			this.header = header;
			this.content = content;
		}

		@Override
		public BoxHeader getHeader() {
			return header;
		}
	}

	private static final BoxFactory FACTORY = new BoxFactory() {
		@Override
		public Box createBox(DataSource dataSource, BoxHeader header) {
			try {
				// Content length is the whole size minus the header: ftyp, with size 24 and an
				// 8-byte header, gets 16 bytes.
				ByteBuffer content = ByteBuffer.allocate((int) (header.getSize() - header.getHeaderSize()));
				// Seeks from the box's own offset, so the header size alone, whether 8 or 16
				// bytes, decides where the content starts.
				dataSource.position(header.getOffset() + header.getHeaderSize());
				dataSource.read(content);
				// Flipping makes the bytes just read readable from 0, which the absolute positions
				// the test sets later depend on.
				content.flip();
				return new ContentBox(header, content);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	};

	/**
	 * The 32-bit size counts the 8 header bytes as well: a 16-byte body gives size 24, then the
	 * four type characters, then the body.
	 */
	private static byte[] box(String type, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			body.write(part, 0, part.length);
		}
		return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
				.put(type.getBytes(Charset.forName("ISO-8859-1"))).put(body.toByteArray()).array();
	}

	/**
	 * Writes big-endian values, ByteBuffer's default and the byte order of the box fields.
	 */
	private static byte[] ints(int... values) {
		ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
		for (int value : values) {
			buffer.putInt(value);
		}
		return buffer.array();
	}

	/**
	 * Each read and seek through this source moves the channel's own file position.
	 */
	private static DataSource source(final FileChannel channel) {
		return new DataSource() {
			@Override
			public int read(ByteBuffer buffer) throws IOException {
				return channel.read(buffer);
			}

			@Override
			public long position() throws IOException {
				return channel.position();
			}

			@Override
			public void position(long position) throws IOException {
				channel.position(position);
			}

			@Override
			public long size() throws IOException {
				return channel.size();
			}
		};
	}

	/** The boxes between start and end, by type; nested ones under "parent/child". */
	private static void walk(DataSource source, String prefix, long start, long end, Map<String, ContentBox> boxes)
			throws IOException {
		// Seeks to the range's start, because the position may have been left anywhere by an
		// earlier read.
		source.position(start);
		BoxHeader header;
		// Stops at the range's end, or when BoxHeader.read gives null at the end of the file.
		while (source.position() < end && (header = BoxHeader.read(source)) != null) {
			ContentBox box = (ContentBox) FACTORY.createBox(source, header);
			boxes.put(prefix + header.getType(), box);
			String type = header.getType();
			// Only these three are walked as containers; their children run from just past the
			// parent's header to the parent's end.
			if (type.equals("moov") || type.equals("trak") || type.equals("mdia")) {
				walk(source, prefix + type + "/", header.getOffset() + header.getHeaderSize(),
						header.getOffset() + header.getSize(), boxes);
			}
			// Jumps to the next sibling from this header's offset and size, whatever position the
			// factory or the nested walk left behind.
			source.position(header.getOffset() + header.getSize());
		}
	}

	@Test
	public void readsTheBoxesOfAnMp4File() throws IOException {
		// Body: major brand, minor version 512 and eight bytes of compatible brands, so 16 bytes
		// and size 24.
		byte[] ftyp = box("ftyp", "isom".getBytes("ISO-8859-1"), ints(512), "isommp41".getBytes("ISO-8859-1"));
		// Version 0: times, time scale 1000, duration 5000, rate 1.0, volume 1.0, the identity
		// matrix, next track 2.
		byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, 5000, 0x00010000), new byte[] { 1, 0, 0, 0 }, new byte[8],
				ints(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000), new byte[24], ints(2));
		// Language "und": u-0x60, n-0x60, d-0x60 in three 5-bit fields.
		int und = (21 << 10) | (14 << 5) | 4;
		// Time scale 44100 and duration 220500 give 220500 / 44100 = 5 seconds, matching mvhd's
		// 5000 at scale 1000; two zero bytes follow the language.
		byte[] mdhd = box("mdhd", ints(0, 0, 0, 44100, 220500), new byte[] { (byte) (und >> 8), (byte) und, 0, 0 });
		// Version, flags and a zero field, the handler type, 12 zero bytes, then a name ending in
		// a zero byte.
		byte[] hdlr = box("hdlr", ints(0, 0), "soun".getBytes("ISO-8859-1"), new byte[12], "SoundHandler\0".getBytes("UTF-8"));
		byte[] moov = box("moov", mvhd, box("trak", box("mdia", mdhd, hdlr)));
		// The media data with a 64-bit size after the type (size field 1).
		byte[] mdat = ByteBuffer.allocate(24).putInt(1).put("mdat".getBytes("ISO-8859-1")).putLong(24)
				.put(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }).array();
		File file = folder.newFile("clip.mp4");
		FileOutputStream out = new FileOutputStream(file);
		out.write(ftyp);
		out.write(moov);
		out.write(mdat);
		out.close();

		// Insertion order is kept, so the keys list boxes in file order with each parent before
		// its children.
		Map<String, ContentBox> boxes = new LinkedHashMap<String, ContentBox>();
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			DataSource source = source(raf.getChannel());
			walk(source, "", 0, source.size(), boxes);
			// The walk's last skip leaves the position at the file's end, where another header
			// read must give null.
			assertNull(BoxHeader.read(source));
		} finally {
			raf.close();
		}
		assertEquals("[ftyp, moov, moov/mvhd, moov/trak, moov/trak/mdia, moov/trak/mdia/mdhd, moov/trak/mdia/hdlr, mdat]",
				boxes.keySet().toString());

		ByteBuffer content = boxes.get("ftyp").content;
		// readFourCC consumes four bytes, so the next read gets the minor version.
		assertEquals("isom", BoxDataReader.readFourCC(content));
		assertEquals(512, BoxDataReader.readUInt32(content));

		content = boxes.get("moov/mvhd").content;
		// mvhd begins with an 8-bit version and 24-bit flags.
		assertEquals(0, BoxDataReader.readUInt8(content));
		assertEquals(0, BoxDataReader.readUInt24(content));
		// Skips the creation and modification times, two 32-bit values in version 0.
		content.position(content.position() + 8);
		assertEquals(1000, BoxDataReader.readUInt32(content));
		assertEquals(5000, BoxDataReader.readUInt32(content));
		// 0x00010000 in 16.16 fixed point is 65536 / 65536 = 1.0.
		assertEquals(1.0, BoxDataReader.readFixed16_16(content), 0);
		// The bytes 1, 0 in 8.8 fixed point are 256 / 256 = 1.0.
		assertEquals(1.0f, BoxDataReader.readFixed8_8(content), 0);
		// Skips 10 reserved bytes and eight matrix entries (32 bytes), leaving the last entry,
		// 0x40000000, which in 2.30 is 2^30 / 2^30 = 1.0.
		content.position(content.position() + 10 + 32);
		assertEquals(1.0, BoxDataReader.readFixed2_30(content), 0);

		content = boxes.get("moov/trak/mdia/mdhd").content;
		// 12 skips the version and flags and both times, 4 + 4 + 4 bytes.
		content.position(12);
		assertEquals(44100, BoxDataReader.readUInt32(content));
		assertEquals(220500, BoxDataReader.readUInt32(content));
		assertEquals("und", BoxDataReader.readLanguage(content));

		content = boxes.get("moov/trak/mdia/hdlr").content;
		// 8 skips the version, flags and the zero field before the handler type.
		content.position(8);
		assertEquals("soun", BoxDataReader.readFourCC(content));
		// 24 = 8 + 4 for the handler type + 12 zero bytes; readString gets all 13 remaining bytes,
		// the zero included, and must give the 12-character name.
		content.position(24);
		assertEquals("SoundHandler", BoxDataReader.readString(content, content.remaining()));

		BoxHeader mdatHeader = boxes.get("mdat").getHeader();
		// Size field 1 means the real size follows as 64 bits, so the header is 4 + 4 + 8 = 16
		// bytes, and the content 24 - 16 = 8.
		assertEquals(16, mdatHeader.getHeaderSize());
		assertEquals(24, mdatHeader.getSize());
		assertEquals(8, boxes.get("mdat").content.remaining());
	}
}
