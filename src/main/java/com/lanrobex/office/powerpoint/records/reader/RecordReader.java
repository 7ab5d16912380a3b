package com.lanrobex.office.powerpoint.records.reader;

import com.lanrobex.office.powerpoint.format.binary.records.base.Record;
import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;
import com.lanrobex.office.powerpoint.format.ppt.records.base.RecordContainer;
import com.lanrobex.office.powerpoint.properties.records.StyleDefaults;
import com.lanrobex.office.util.ByteReader;

/**
 * Reads the document-wide values from the root of the document's records: the document atom
 * (slide size in master units, first slide number) and the slide list.
 */
public final class RecordReader {
	private static final int DOCUMENT_ATOM = 1001;
	private static final int SLIDE_LIST = 4080;
	private static final int SLIDE_PERSIST_ATOM = 1011;
	/** 10 by 7.5 inches, the size PowerPoint gives a new presentation. */
	private static final int DEFAULT_WIDTH = 5760;
	private static final int DEFAULT_HEIGHT = 4320;

	private final RecordContainer records;

	public RecordReader(RecordContainer records) {
		this.records = records;
	}

	private byte[] documentAtom() {
		Record atom = records.findRecord(DOCUMENT_ATOM);
		return atom instanceof SimpleAtom ? ((SimpleAtom) atom).getData() : null;
	}

	public final int getSlideWidth() {
		byte[] atom = documentAtom();
		return atom != null && atom.length >= 8 ? ByteReader.readInt(atom, 0) : DEFAULT_WIDTH;
	}

	public final int getSlideHeight() {
		byte[] atom = documentAtom();
		return atom != null && atom.length >= 8 ? ByteReader.readInt(atom, 4) : DEFAULT_HEIGHT;
	}

	/**
	 * The number shown on the first slide, 1 unless the document says otherwise.
	 */
	public final int getFirstSlideIndex() {
		byte[] atom = documentAtom();
		return atom != null && atom.length >= 34 ? ByteReader.readShort(atom, 32) : 1;
	}

	/**
	 * The number of slides the slide list names.
	 */
	public final int getCount() {
		Record[] all = records.getRecords();
		for (int i = 0; i < all.length; i++) {
			if (all[i].getType() == SLIDE_LIST && all[i].getInstance() == 0 && all[i] instanceof RecordContainer) {
				int count = 0;
				Record[] list = ((RecordContainer) all[i]).getRecords();
				for (int j = 0; j < list.length; j++) {
					if (list[j].getType() == SLIDE_PERSIST_ATOM) {
						count++;
					}
				}
				return count;
			}
		}
		return 0;
	}

	/**
	 * The document's own text defaults; it sets none of its own here, so the standard ones apply.
	 */
	public final float getStyleData() {
		return 0f;
	}
}
