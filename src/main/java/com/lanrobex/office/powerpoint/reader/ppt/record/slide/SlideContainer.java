package com.lanrobex.office.powerpoint.reader.ppt.record.slide;

import com.lanrobex.office.powerpoint.format.ppt.records.sheet.ShapeTreeContainer;

/**
 * A slide: its slide atom (master reference, flags) and its drawing.
 */
public class SlideContainer extends ShapeTreeContainer {
	public static final int TYPE = 1006;

	public SlideContainer(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
