/*
 * Marks a notes page as record type 1008 and passes its data, offset and length unchanged to
 * ShapeTreeContainer.
 */
package com.lanrobex.office.powerpoint.reader.ppt.record.slide;

import com.lanrobex.office.powerpoint.format.ppt.records.sheet.ShapeTreeContainer;

/**
 * The notes page of a slide.
 */
public class NotesContainer extends ShapeTreeContainer {
	public static final int TYPE = 1008;

	public NotesContainer(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
