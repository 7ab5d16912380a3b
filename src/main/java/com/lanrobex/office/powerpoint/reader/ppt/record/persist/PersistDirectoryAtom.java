package com.lanrobex.office.powerpoint.reader.ppt.record.persist;

import com.lanrobex.office.powerpoint.format.binary.records.base.Record;
import com.lanrobex.office.util.ByteReader;

import java.util.ArrayList;

/**
 * The persist directory of one edit: entries whose first int holds the start id (low 20 bits) and
 * the count (high 12 bits), followed by count offsets.
 */
public final class PersistDirectoryAtom extends Record {
	private PersistDirectoryEntry[] entries;

	public PersistDirectoryAtom(byte[] data, int offset, int length) {
		readHeader(data, offset);
		ArrayList<PersistDirectoryEntry> list = new ArrayList<PersistDirectoryEntry>();
		int pos = offset + 8;
		int end = Math.min(offset + length, data.length);
		while (pos + 4 <= end) {
			int value = ByteReader.readInt(data, pos);
			pos += 4;
			int count = Math.min(value >>> 20, (end - pos) / 4);
			int[] offsets = new int[count];
			for (int i = 0; i < count; i++) {
				offsets[i] = ByteReader.readInt(data, pos);
				pos += 4;
			}
			list.add(new PersistDirectoryEntry(value & 0xFFFFF, offsets));
		}
		entries = list.toArray(new PersistDirectoryEntry[list.size()]);
	}

	public final PersistDirectoryEntry[] getEntries() {
		return entries;
	}
}
