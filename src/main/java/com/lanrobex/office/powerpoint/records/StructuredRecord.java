package com.lanrobex.office.powerpoint.records;

import com.lanrobex.office.powerpoint.format.binary.records.base.Record;
import com.lanrobex.office.powerpoint.format.ppt.records.base.RecordContainer;

/**
 * A container whose children are looked up by record type.
 */
public class StructuredRecord extends RecordContainer {
	public StructuredRecord(byte[] data, int offset, int length) {
		super(data, offset, length);
	}

	public final Record getRecord(int type) {
		return findRecord(type);
	}
}
