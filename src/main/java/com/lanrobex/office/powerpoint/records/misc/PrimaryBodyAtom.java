package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The version 10 text style atom of an outline text block (StyleTextProp10).
 */
public class PrimaryBodyAtom extends SimpleAtom {
	public static final int TYPE = 4017;

	public PrimaryBodyAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
