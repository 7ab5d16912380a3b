package com.lanrobex.office.powerpoint.records.misc;

public final class IndexEntry {
	public IndexEntry(int idx, short t) {
		index = idx;
		type = t;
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
