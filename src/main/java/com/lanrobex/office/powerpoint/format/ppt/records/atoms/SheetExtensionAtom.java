/*
 * Gives one atom type a class of its own; the body stays as the raw bytes SimpleAtom copies,
 * undecoded.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.atoms;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The notes master text styles atom (RoundTripNotesMasterTextStyles12).
 */
public class SheetExtensionAtom extends SimpleAtom {
	public static final int TYPE = 1063;

	public SheetExtensionAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
