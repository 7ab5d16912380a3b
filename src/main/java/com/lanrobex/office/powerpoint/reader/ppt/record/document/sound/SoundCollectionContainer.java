/*
 * Gives typed access to the children of the sound collection container. findRecord locates the
 * atom by its type, and getSounds picks out the sound containers among the child records.
 */
package com.lanrobex.office.powerpoint.reader.ppt.record.document.sound;

import com.lanrobex.office.powerpoint.format.ppt.records.base.RecordContainer;

import java.util.ArrayList;

/**
 * The sounds of the document, after an atom holding the next sound id.
 */
public class SoundCollectionContainer extends RecordContainer {
	public static final int TYPE = 2020;

	public SoundCollectionContainer(byte[] data, int offset, int length) {
		super(data, offset, length);
	}

	public final SoundCollectionAtom getSoundCollectionAtom() {
		return (SoundCollectionAtom) findRecord(SoundCollectionAtom.TYPE);
	}

	public final SoundContainer[] getSounds() {
		ArrayList<SoundContainer> sounds = new ArrayList<SoundContainer>();
		// Scans every child in record order, so the array keeps the sounds in file order and is
		// empty, not null, when there are none.
		for (int i = 0; i < records.length; i++) {
			if (records[i] instanceof SoundContainer) {
				sounds.add((SoundContainer) records[i]);
			}
		}
		return sounds.toArray(new SoundContainer[sounds.size()]);
	}
}
