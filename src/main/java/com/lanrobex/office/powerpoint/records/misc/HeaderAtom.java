package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The header atom of a text block: its text type (TextHeader).
 */
public class HeaderAtom extends SimpleAtom {
	public static final int TYPE = 3999;

	public HeaderAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
