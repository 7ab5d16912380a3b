package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The header field atom of a text block (HeaderMC).
 */
public class ShapeRecord extends SimpleAtom {
	public static final int TYPE = 4089;

	public ShapeRecord(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
