/*
 * Gives one atom type its own class while keeping its body as the raw bytes SimpleAtom copies,
 * with no further decoding.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.atoms;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The header and footer defaults atom (RoundTripHeaderFooterDefaults12).
 */
public class SheetDisplayAtom extends SimpleAtom {
	public static final int TYPE = 1060;

	public SheetDisplayAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
