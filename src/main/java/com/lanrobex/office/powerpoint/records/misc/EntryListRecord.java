/*
 * Parses a type 4002 atom whose body is a run of 6-byte entries, each a 4-byte index followed by a
 * 2-byte type, and keeps them as IndexEntry objects in file order.
 */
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

		int pos = offset + 8;
		int consumed = 0;
		ArrayList<IndexEntry> entryList = new ArrayList<IndexEntry>();
		// Loops until the bytes consumed reach the header length; e.g. length 12 yields two
		// entries and length 0 yields none.
		while (consumed < getLength()) {
			int listIndex = ByteReader.readInt(data, pos);
			pos += 4;
			consumed += 4;
			short listType = ByteReader.readShort(data, pos);
			pos += 2;
			consumed += 2;
			IndexEntry entry = new IndexEntry(listIndex, listType);

			entryList.add(entry);
		}
		entries = entryList.toArray(new IndexEntry[entryList.size()]);
	}

	// getters
	public final IndexEntry[] getEntries() {
		return entries;
	}
}
