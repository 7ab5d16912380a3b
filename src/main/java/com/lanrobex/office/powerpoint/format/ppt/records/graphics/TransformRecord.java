package com.lanrobex.office.powerpoint.format.ppt.records.graphics;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;

/**
 * The color mapping atom of a sheet (RoundTripColorMapping12).
 */
public class TransformRecord extends SimpleAtom {
	public static final int TYPE = 1039;

	public TransformRecord(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
