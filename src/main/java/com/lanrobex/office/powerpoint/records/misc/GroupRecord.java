package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The reference from a text block to its outline text (OutlineTextRef).
 */
public class GroupRecord extends SimpleAtom {
	public static final int TYPE = 3998;

	public GroupRecord(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
