package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The version 9 text style atom of an outline text block (StyleTextProp9).
 */
public class TertiaryBodyAtom extends SimpleAtom {
	public static final int TYPE = 4012;

	public TertiaryBodyAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
