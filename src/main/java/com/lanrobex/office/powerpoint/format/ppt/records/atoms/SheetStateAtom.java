/*
 * Maps one atom type to a class of its own that holds just the raw body bytes SimpleAtom copies.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.atoms;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The document flags atom (RoundTripDocFlags12).
 */
public class SheetStateAtom extends SimpleAtom {
	public static final int TYPE = 1061;

	public SheetStateAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
