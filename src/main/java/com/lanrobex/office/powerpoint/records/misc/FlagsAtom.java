package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The slide number field atom of a text block (SlideNumberMC).
 */
public class FlagsAtom extends SimpleAtom {
	public static final int TYPE = 4056;

	public FlagsAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
