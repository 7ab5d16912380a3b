package com.lanrobex.office.powerpoint.reader.ppt.record.document.sound;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;
import com.lanrobex.office.util.ByteReader;

/**
 * Holds the seed from which new sound ids are made.
 */
public class SoundCollectionAtom extends SimpleAtom {
	public static final int TYPE = 2021;

	public SoundCollectionAtom(byte[] data, int offset, int length) {
		super(data, offset, length);
	}

	public final int getSoundIdSeed() {
		return ByteReader.readInt(getData(), 0);
	}
}
