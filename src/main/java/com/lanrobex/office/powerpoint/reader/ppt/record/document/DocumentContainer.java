package com.lanrobex.office.powerpoint.reader.ppt.record.document;

import com.lanrobex.office.powerpoint.format.ppt.records.base.RecordContainer;
import com.lanrobex.office.powerpoint.reader.ppt.record.document.sound.SoundCollectionContainer;

/**
 * The document container: the document atom (slide size, first slide number), the slide and master
 * lists, the environment and the sound collection.
 */
public class DocumentContainer extends RecordContainer {
	public static final int TYPE = 1000;

	public DocumentContainer(byte[] data, int offset, int length) {
		super(data, offset, length);
	}

	public final SoundCollectionContainer getSoundCollection() {
		return (SoundCollectionContainer) findRecord(SoundCollectionContainer.TYPE);
	}
}
