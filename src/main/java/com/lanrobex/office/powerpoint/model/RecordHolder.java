package com.lanrobex.office.powerpoint.model;

import com.lanrobex.office.powerpoint.format.binary.records.base.Record;
import com.lanrobex.office.powerpoint.reader.ppt.parser.RecordType;

/**
 * A record read from the file and what kind of record it is.
 */
public final class RecordHolder extends LoadableElement {
	private Record record;
	private RecordType type;

	public RecordHolder(Element element) {
		super(element);
	}

	public final void setRecord(Record record) {
		this.record = record;
	}

	public final Record getRecord() {
		return record;
	}

	public final void setType(RecordType type) {
		this.type = type;
	}

	public final RecordType getType() {
		return type;
	}
}
