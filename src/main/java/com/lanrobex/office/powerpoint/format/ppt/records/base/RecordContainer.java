package com.lanrobex.office.powerpoint.format.ppt.records.base;

import com.lanrobex.office.powerpoint.format.binary.records.base.Record;

/**
 * A container record and its child records. The presentation keeps one as the root of the
 * document's records.
 */
public class RecordContainer extends Record {
	protected Record[] records = new Record[0];

	public RecordContainer() {
	}

	public RecordContainer(byte[] data, int offset, int length) {
		readHeader(data, offset);
		this.records = Record.parseRecords(data, offset + 8, length - 8);
	}

	public final Record[] getRecords() {
		return records;
	}

	/**
	 * The first child of the type, or null.
	 */
	public final Record findRecord(int type) {
		for (int i = 0; i < records.length; i++) {
			if (records[i].getType() == type) {
				return records[i];
			}
		}
		return null;
	}

	public final void reset() {
		this.records = new Record[0];
	}

	/**
	 * Hands this container's records to root, which then holds them.
	 */
	public final void setRoot(RecordContainer root) {
		root.records = this.records;
	}
}
