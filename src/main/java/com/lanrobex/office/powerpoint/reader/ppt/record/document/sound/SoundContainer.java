/*
 * Gives access to the parts of one embedded sound. Three string records are told apart by their
 * instance number, and the data atom is found by record type.
 */
package com.lanrobex.office.powerpoint.reader.ppt.record.document.sound;

import com.lanrobex.office.powerpoint.format.binary.records.base.Record;
import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.base.PlaceholderRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.base.RecordContainer;

/**
 * One embedded sound: its name (CString instance 0), file extension (instance 1), id (instance 2)
 * and its data.
 */
public class SoundContainer extends RecordContainer {
	public static final int TYPE = 2022;
	private static final int DATA_TYPE = 2023;

	public SoundContainer(byte[] data, int offset, int length) {
		super(data, offset, length);
	}

	/**
	 * Returns the first PlaceholderRecord child with a matching instance, or null when none
	 * matches; the three getters below differ only in the instance they pass.
	 */
	private PlaceholderRecord string(int instance) {
		for (int i = 0; i < records.length; i++) {
			if (records[i] instanceof PlaceholderRecord && records[i].getInstance() == instance) {
				return (PlaceholderRecord) records[i];
			}
		}
		return null;
	}

	public final PlaceholderRecord getNameAtom() {
		return string(0);
	}

	public final PlaceholderRecord getExtensionAtom() {
		return string(1);
	}

	public final PlaceholderRecord getSoundIdAtom() {
		return string(2);
	}

	public final SimpleAtom getDataAtom() {
		// Returns the DATA_TYPE child only when it is a SimpleAtom; any other record, or no record
		// at all, gives null.
		Record data = findRecord(DATA_TYPE);
		return data instanceof SimpleAtom ? (SimpleAtom) data : null;
	}
}
