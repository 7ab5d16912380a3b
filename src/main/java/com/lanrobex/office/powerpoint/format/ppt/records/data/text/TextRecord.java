package com.lanrobex.office.powerpoint.format.ppt.records.data.text;

import com.lanrobex.office.powerpoint.format.ppt.records.base.RecordContainer;

/**
 * The headers and footers of a sheet (HeadersFooters).
 */
public class TextRecord extends RecordContainer {
	public static final int TYPE = 4057;

	public TextRecord(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
