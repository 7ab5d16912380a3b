package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The date and time field atom of a text block (DateTimeMC).
 */
public class ExtensionRecord extends SimpleAtom {
	public static final int TYPE = 4087;

	public ExtensionRecord(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
