/*
 * Maps one atom type to its own class, keeping only the raw body bytes that SimpleAtom copies.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.atoms;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The composite master id atom (RoundTripCompositeMasterId12).
 */
public class SheetFormatAtom extends SimpleAtom {
	public static final int TYPE = 1053;

	public SheetFormatAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
