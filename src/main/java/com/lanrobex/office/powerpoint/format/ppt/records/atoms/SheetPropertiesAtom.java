/*
 * Gives one atom type its own class, with its body kept as the raw bytes SimpleAtom copies and
 * nothing decoded.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.atoms;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The original main master id atom (RoundTripOriginalMainMasterId12).
 */
public class SheetPropertiesAtom extends SimpleAtom {
	public static final int TYPE = 1052;

	public SheetPropertiesAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
