package com.lanrobex.office.powerpoint.format.ppt.records.atoms;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The content master information atom of a main master (RoundTripContentMasterInfo12).
 */
public class LayoutAtom extends SimpleAtom {
	public static final int TYPE = 1054;

	public LayoutAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
