/*
 * Holds the index and type of one EntryListRecord entry; getType returns the short type widened to
 * int, with its sign kept.
 */
package com.lanrobex.office.powerpoint.records.misc;

public final class IndexEntry {
	public IndexEntry(int index, short type) {
		this.index = index;
		this.type = type;
	}

	private int index;
	private short type;

	public final int getIndex() {
		return index;
	}

	public final int getType() {
		return type;
	}
}
