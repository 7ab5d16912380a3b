package com.lanrobex.office.powerpoint.reader.ppt.record.persist;

/**
 * A run of persist ids starting at startId, with the stream offset of each.
 */
public final class PersistDirectoryEntry {
	private int startId;
	private int[] offsets;

	PersistDirectoryEntry(int startId, int[] offsets) {
		this.startId = startId;
		this.offsets = offsets;
	}

	public final int getStartId() {
		return startId;
	}

	public final int getCount() {
		return offsets.length;
	}

	public final int[] getOffsets() {
		return offsets;
	}
}
