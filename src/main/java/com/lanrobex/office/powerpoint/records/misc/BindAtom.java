package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The text range of an interactive action (TextInteractiveInfo).
 */
public class BindAtom extends SimpleAtom {
	public static final int TYPE = 4063;

	public BindAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
