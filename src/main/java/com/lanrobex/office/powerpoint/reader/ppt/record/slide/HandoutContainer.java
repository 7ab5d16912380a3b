/*
 * Marks the handout master as record type 4041 and passes its data, offset and length unchanged to
 * ShapeTreeContainer.
 */
package com.lanrobex.office.powerpoint.reader.ppt.record.slide;

import com.lanrobex.office.powerpoint.format.ppt.records.sheet.ShapeTreeContainer;

/**
 * The handout master.
 */
public class HandoutContainer extends ShapeTreeContainer {
	public static final int TYPE = 4041;

	public HandoutContainer(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
