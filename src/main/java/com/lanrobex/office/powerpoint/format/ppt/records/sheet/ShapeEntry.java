package com.lanrobex.office.powerpoint.format.ppt.records.sheet;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * A color scheme atom: eight colors of the sheet's scheme.
 */
public class ShapeEntry extends SimpleAtom {
	public static final int TYPE = 2032;

	public ShapeEntry(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
