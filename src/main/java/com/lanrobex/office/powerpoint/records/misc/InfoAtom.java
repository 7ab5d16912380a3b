package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The default special information atom of a text block (TextSpecialInfoDefault).
 */
public class InfoAtom extends SimpleAtom {
	public static final int TYPE = 4009;

	public InfoAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
