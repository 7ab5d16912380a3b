package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The paragraph format exception atom of a text block (TextPFException).
 */
public class BodyAtom extends SimpleAtom {
	public static final int TYPE = 4005;

	public BodyAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
