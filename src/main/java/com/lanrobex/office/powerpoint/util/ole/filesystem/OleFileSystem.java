package com.lanrobex.office.powerpoint.util.ole.filesystem;

import com.lanrobex.office.powerpoint.reader.ppt.storage.stream.InvalidFormatException;
import com.lanrobex.office.powerpoint.util.ole.filesystem.entry.DocumentEntry;
import com.lanrobex.office.util.ByteReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an OLE2 compound file: the header, the sector allocation table (FAT) listed by the DIFAT,
 * the mini FAT, and the directory entries, whose streams are read through the FAT, or through the
 * mini FAT and the root entry's mini stream when shorter than the cutoff.
 */
public final class OleFileSystem {
	private static final long SIGNATURE = 0xE11AB1A1E011CFD0L;
	private static final int END_OF_CHAIN = -2;

	private File file;
	private byte[] data;
	private int sectorSize;
	private int miniSectorSize;
	private int miniStreamCutoff;
	private int[] fat;
	private int[] miniFat;
	private byte[] miniStream;
	private List<DocumentEntry> entries;

	public OleFileSystem(File file) {
		this.file = file;
	}

	public final void open() throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} finally {
			in.close();
		}
		if (data.length < 512 || readLong(0) != SIGNATURE) {
			throw new InvalidFormatException("Not a compound file: " + file.getName());
		}
		sectorSize = 1 << ByteReader.readUShort(data, 0x1E);
		miniSectorSize = 1 << ByteReader.readUShort(data, 0x20);
		int fatSectors = ByteReader.readInt(data, 0x2C);
		int firstDirectorySector = ByteReader.readInt(data, 0x30);
		miniStreamCutoff = ByteReader.readInt(data, 0x38);
		int firstMiniFatSector = ByteReader.readInt(data, 0x3C);
		int nextDifatSector = ByteReader.readInt(data, 0x44);

		// The first 109 FAT sector numbers stand in the header; further ones in DIFAT sectors,
		// whose last int links to the next DIFAT sector.
		List<Integer> fatSectorList = new ArrayList<Integer>();
		for (int i = 0; i < 109 && fatSectorList.size() < fatSectors; i++) {
			fatSectorList.add(ByteReader.readInt(data, 0x4C + 4 * i));
		}
		int perSector = sectorSize / 4;
		while (fatSectorList.size() < fatSectors && nextDifatSector >= 0) {
			int base = sectorOffset(nextDifatSector);
			for (int i = 0; i < perSector - 1 && fatSectorList.size() < fatSectors; i++) {
				fatSectorList.add(ByteReader.readInt(data, base + 4 * i));
			}
			nextDifatSector = ByteReader.readInt(data, base + 4 * (perSector - 1));
		}
		fat = new int[fatSectorList.size() * perSector];
		for (int s = 0; s < fatSectorList.size(); s++) {
			int base = sectorOffset(fatSectorList.get(s));
			for (int i = 0; i < perSector; i++) {
				fat[s * perSector + i] = base + 4 * i + 4 <= data.length ? ByteReader.readInt(data, base + 4 * i) : END_OF_CHAIN;
			}
		}
		byte[] miniFatBytes = readChain(firstMiniFatSector, -1);
		miniFat = new int[miniFatBytes.length / 4];
		for (int i = 0; i < miniFat.length; i++) {
			miniFat[i] = ByteReader.readInt(miniFatBytes, 4 * i);
		}

		byte[] directory = readChain(firstDirectorySector, -1);
		entries = new ArrayList<DocumentEntry>();
		for (int pos = 0; pos + 128 <= directory.length; pos += 128) {
			int nameLength = ByteReader.readUShort(directory, pos + 0x40);
			int type = directory[pos + 0x42];
			int start = ByteReader.readInt(directory, pos + 0x74);
			int size = ByteReader.readInt(directory, pos + 0x78);
			char[] name = new char[Math.max(0, Math.min(nameLength, 64) / 2 - 1)];
			for (int i = 0; i < name.length; i++) {
				name[i] = (char) ByteReader.readUShort(directory, pos + 2 * i);
			}
			if (type == 5) {
				// The root entry's chain is the mini stream.
				miniStream = readChain(start, size);
			} else if (type == 2) {
				entries.add(new DocumentEntry(this, new String(name), start, size));
			}
		}
	}

	private long readLong(int pos) {
		return (ByteReader.readInt(data, pos) & 0xffffffffL) | ((long) ByteReader.readInt(data, pos + 4) << 32);
	}

	private int sectorOffset(int sector) {
		return (sector + 1) * sectorSize;
	}

	/**
	 * The sectors of a FAT chain, cut to size when size is not negative.
	 */
	private byte[] readChain(int sector, int size) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int guard = 0;
		while (sector >= 0 && sector < fat.length && guard++ <= fat.length) {
			int offset = sectorOffset(sector);
			out.write(data, offset, Math.min(sectorSize, Math.max(0, data.length - offset)));
			sector = fat[sector];
		}
		byte[] bytes = out.toByteArray();
		if (size >= 0 && size < bytes.length) {
			byte[] cut = new byte[size];
			System.arraycopy(bytes, 0, cut, 0, size);
			return cut;
		}
		return bytes;
	}

	private byte[] readMiniChain(int sector, int size) {
		byte[] bytes = new byte[size];
		int written = 0;
		int guard = 0;
		while (sector >= 0 && sector < miniFat.length && written < size && guard++ <= miniFat.length) {
			int offset = sector * miniSectorSize;
			int n = Math.min(miniSectorSize, Math.min(size - written, miniStream.length - offset));
			if (n <= 0) {
				break;
			}
			System.arraycopy(miniStream, offset, bytes, written, n);
			written += n;
			sector = miniFat[sector];
		}
		return bytes;
	}

	/**
	 * The bytes of a stream, from the mini stream when it is shorter than the cutoff.
	 */
	public final byte[] readStream(int start, int size) {
		if (size < miniStreamCutoff && miniStream != null) {
			return readMiniChain(start, size);
		}
		return readChain(start, size);
	}

	/**
	 * The stream entry with that name, in any storage of the file.
	 */
	public final DocumentEntry getEntry(String name) throws FileNotFoundException {
		for (DocumentEntry entry : entries) {
			if (entry.getName().equals(name)) {
				return entry;
			}
		}
		throw new FileNotFoundException(name);
	}

	public final void close() {
		data = null;
		miniStream = null;
	}
}
