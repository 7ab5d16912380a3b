package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The generic date field atom of a text block (GenericDateMC).
 */
public class TrailerRecord extends SimpleAtom {
	public static final int TYPE = 4088;

	public TrailerRecord(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
