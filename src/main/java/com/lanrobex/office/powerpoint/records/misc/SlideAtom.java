package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The ruler atom of a text block (TextRuler).
 */
public class SlideAtom extends SimpleAtom {
	public static final int TYPE = 4006;

	public SlideAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
