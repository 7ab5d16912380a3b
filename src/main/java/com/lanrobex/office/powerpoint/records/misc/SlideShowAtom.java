package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The bookmark atom of a text block (TextBookmark).
 */
public class SlideShowAtom extends SimpleAtom {
	public static final int TYPE = 4007;

	public SlideShowAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
