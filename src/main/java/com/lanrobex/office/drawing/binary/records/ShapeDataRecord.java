package com.lanrobex.office.drawing.binary.records;

import com.lanrobex.office.storage.file.entry.EntryRecord;

/**
 * The client text box of a shape (OfficeArtClientTextbox): PowerPoint records holding the shape's
 * text.
 */
public final class ShapeDataRecord extends DrawingRecord implements EntryRecord {
	public static final int RECORD_ID = 0xF00D;

	@Override
	public final int getId() {
		return getRecordId();
	}
}
