package com.lanrobex.office.powerpoint.format.binary.records.indexed;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The headers and footers atom; its instance tells the sheet kind (HeadersFootersAtom).
 */
public class IndexedRecord extends SimpleAtom {
	public static final int TYPE = 4058;

	public IndexedRecord(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
