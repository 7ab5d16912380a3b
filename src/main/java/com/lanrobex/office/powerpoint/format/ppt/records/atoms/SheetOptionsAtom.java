package com.lanrobex.office.powerpoint.format.ppt.records.atoms;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The OfficeArt text styles atom of a main master (RoundTripOArtTextStyles12).
 */
public class SheetOptionsAtom extends SimpleAtom {
	public static final int TYPE = 1059;

	public SheetOptionsAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
