package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The version 11 text style atom of an outline text block (StyleTextProp11).
 */
public class SecondaryBodyAtom extends SimpleAtom {
	public static final int TYPE = 4022;

	public SecondaryBodyAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
