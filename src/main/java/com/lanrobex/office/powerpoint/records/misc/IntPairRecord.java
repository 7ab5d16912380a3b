/*
 * Parses a type 4015 atom whose body holds two 4-byte integers, read at 8 and 12 bytes past
 * offset, directly after the header.
 */
package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.base.Atom;
import com.lanrobex.office.util.ByteReader;

public class IntPairRecord extends Atom {
	public static final int TYPE = 4015;
	private int first;
	private int second;

	// constructor
	public IntPairRecord(byte[] data, int offset, int length) {
		super();
		readHeader(data, offset);
		int pos = offset + 0 + 8;
		first = ByteReader.readInt(data, pos);
		pos = offset + 4 + 8;
		second = ByteReader.readInt(data, pos);
	}
}
