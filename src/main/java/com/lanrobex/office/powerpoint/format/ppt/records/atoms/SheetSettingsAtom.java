package com.lanrobex.office.powerpoint.format.ppt.records.atoms;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The theme atom of a main master (RoundTripTheme12).
 */
public class SheetSettingsAtom extends SimpleAtom {
	public static final int TYPE = 1038;

	public SheetSettingsAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
