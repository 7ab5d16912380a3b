package com.lanrobex.office.powerpoint.format.binary.records.shape;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * An interactive action of a text range (InteractiveInfo).
 */
public class ShapeAtom extends SimpleAtom {
	public static final int TYPE = 4082;

	public ShapeAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
