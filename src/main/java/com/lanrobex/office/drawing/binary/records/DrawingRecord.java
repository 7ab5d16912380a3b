package com.lanrobex.office.drawing.binary.records;

import com.lanrobex.office.util.ByteReader;

import java.util.ArrayList;
import java.util.List;

/**
 * An OfficeArt record: the same 8-byte header as the PowerPoint records; a version of 0xF marks a
 * container of further OfficeArt records, any other an atom. The body is kept either way.
 */
public class DrawingRecord {
	private int version;
	private int instance;
	private int recordId;
	private int length;
	private byte[] data = new byte[0];
	private final List<DrawingRecord> children = new ArrayList<DrawingRecord>();

	public void read(byte[] bytes, int offset, DrawingRecordFactory factory) {
		int verAndInstance = ByteReader.readUShort(bytes, offset);
		version = verAndInstance & 0xF;
		instance = verAndInstance >>> 4;
		recordId = ByteReader.readUShort(bytes, offset + 2);
		length = Math.max(0, Math.min(ByteReader.readInt(bytes, offset + 4), bytes.length - offset - 8));
		data = new byte[length];
		System.arraycopy(bytes, offset + 8, data, 0, length);
		// A client text box or client data holds PowerPoint records, kept as its bytes.
		if (isContainer() && !(this instanceof com.lanrobex.office.storage.file.entry.EntryRecord)) {
			int pos = offset + 8;
			int end = offset + 8 + length;
			while (pos + 8 <= end) {
				DrawingRecord child = factory.create(bytes, pos);
				child.read(bytes, pos, factory);
				children.add(child);
				pos += child.getRecordSize();
			}
		}
	}

	public final boolean isContainer() {
		return version == 0xF;
	}

	public final int getRecordId() {
		return recordId;
	}

	public final int getInstance() {
		return instance;
	}

	/**
	 * Header and body.
	 */
	public final int getRecordSize() {
		return 8 + length;
	}

	public final List<DrawingRecord> getChildren() {
		return children;
	}

	/**
	 * The body, without the header.
	 */
	public final byte[] getData() {
		return data;
	}
}
