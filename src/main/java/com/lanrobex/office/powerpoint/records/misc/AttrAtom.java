package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The special information atom of a text block (TextSpecialInfo).
 */
public class AttrAtom extends SimpleAtom {
	public static final int TYPE = 4010;

	public AttrAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
