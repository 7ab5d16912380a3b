/*
 * Gives one container type its own class, while its children are parsed exactly as the generic
 * RecordContainer parses them.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.data.options;

import com.lanrobex.office.powerpoint.format.ppt.records.base.RecordContainer;

/**
 * The programmable tags of a sheet (ProgTags).
 */
public class OptionDataRecord extends RecordContainer {
	public static final int TYPE = 5000;

	public OptionDataRecord(byte[] data, int offset, int length) {
		super(data, offset, length);
	}
}
