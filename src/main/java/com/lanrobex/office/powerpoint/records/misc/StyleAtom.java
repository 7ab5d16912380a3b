package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The character and paragraph runs of a text block (StyleTextProp).
 */
public class StyleAtom extends SimpleAtom {
	public static final int TYPE = 4001;

	public StyleAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
