/*
 * Reads one user edit atom as four ints at fixed offsets after the 8-byte record header. Of these,
 * only the previous edit offset and the persist directory offset are exposed.
 */
package com.lanrobex.office.powerpoint.reader.ppt.record.persist;

import com.lanrobex.office.powerpoint.format.binary.records.base.Record;
import com.lanrobex.office.util.ByteReader;

/**
 * One saved edit: the offsets of the edit before it and of its persist directory.
 */
public final class UserEditAtom extends Record {
	private int lastSlideId;
	private int previousEditOffset;
	private int persistDirectoryOffset;
	private int documentPersistId;

	public UserEditAtom(byte[] data, int offset, int length) {
		readHeader(data, offset);
		int body = offset + 8;
		lastSlideId = ByteReader.readInt(data, body);
		// The int at body+4 is skipped, so the previous edit offset is read from +8 and the
		// persist directory offset from +12.
		previousEditOffset = ByteReader.readInt(data, body + 8);
		persistDirectoryOffset = ByteReader.readInt(data, body + 12);
		documentPersistId = ByteReader.readInt(data, body + 16);
	}

	public final int getPreviousEditOffset() {
		return previousEditOffset;
	}

	public final int getPersistDirectoryOffset() {
		return persistDirectoryOffset;
	}
}
