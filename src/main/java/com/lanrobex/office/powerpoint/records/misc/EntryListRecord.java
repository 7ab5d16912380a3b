package com.lanrobex.office.powerpoint.records.misc;

import java.util.ArrayList;

import com.lanrobex.office.powerpoint.format.binary.records.base.Atom;
import com.lanrobex.office.util.ByteReader;

public class EntryListRecord extends Atom {
	public static final int TYPE = 4002;
	private IndexEntry entries[];

	public EntryListRecord(byte data[], int offset, int length) {
		super();
		readHeader(data, offset);

		int i = offset + 8;
		int l = 0;
		ArrayList<IndexEntry> vector = new ArrayList<IndexEntry>();
		while (l < getLength()) {
			int listIndex = ByteReader.readInt(data, i);
			i += 4;
			l += 4;
			short listType = ByteReader.readShort(data, i);
			i += 2;
			l += 2;
			IndexEntry entry = new IndexEntry(listIndex, listType);

			vector.add(entry);
		}
		entries = vector.toArray(new IndexEntry[vector.size()]);
	}

	// getters
	public final IndexEntry[] getEntries() {
		return entries;
	}
}
