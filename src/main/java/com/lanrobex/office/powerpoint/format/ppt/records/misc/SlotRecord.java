package com.lanrobex.office.powerpoint.format.ppt.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The master text style atom of one text type (TextMasterStyle).
 */
public class SlotRecord extends SimpleAtom {
	public static final int TYPE = 4003;

	public SlotRecord(byte[] data, int offset, int length) {
		super(data, offset, length);
	}

	/**
	 * The text type: 0 title, 1 body, 4 other, 5 center body, 6 center title...
	 */
	public final int getSlotType() {
		return getInstance();
	}
}
