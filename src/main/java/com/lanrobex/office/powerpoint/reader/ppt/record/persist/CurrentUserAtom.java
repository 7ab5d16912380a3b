package com.lanrobex.office.powerpoint.reader.ppt.record.persist;

import com.lanrobex.office.powerpoint.format.binary.records.base.Record;
import com.lanrobex.office.util.ByteReader;

/**
 * The atom of the "Current User" stream: after its size and header token comes the offset of the
 * newest user edit in the "PowerPoint Document" stream.
 */
public final class CurrentUserAtom extends Record {
	private int currentEditOffset;

	public CurrentUserAtom(byte[] data, int offset, int length) {
		readHeader(data, offset);
		currentEditOffset = ByteReader.readInt(data, offset + 8 + 8);
	}

	public final int getCurrentEditOffset() {
		return currentEditOffset;
	}
}
