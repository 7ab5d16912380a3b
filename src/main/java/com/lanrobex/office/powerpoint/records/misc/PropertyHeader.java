/*
 * Walks a flags word and the optional fields it marks present, in the order of bits 1, 2, 4, 64,
 * 32 and 512. The parsing constructor reads straight from a byte range. readFrom performs the same
 * walk on an instance made with the no-argument constructor and returns the number of bytes
 * consumed, which PropertyHeaderReader uses to size the whole header. Only the flags word is
 * stored in the object.
 */
package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.util.ByteReader;

public final class PropertyHeader {
	public PropertyHeader() {
	}

	public PropertyHeader(byte data[], int offset, int length) {
		int o = offset;
		flags = ByteReader.readInt(data, o);
		o += 4;

		// Bits are tested in the order the fields occur in the data, not by value: 64 is checked
		// before 32. Bits 1, 2, 4 and 64 each take 2 bytes, and bit 32 takes 4.
		if (isFlagSet(1)) {
			short value = ByteReader.readShort(data, o);
			o += 2;
			ShortHolder holder = new ShortHolder(value);
		}

		if (isFlagSet(2)) {
			ByteReader.readShort(data, o);
			o += 2;
		}

		if (isFlagSet(4)) {
			ByteReader.readShort(data, o);
			o += 2;
		}

		if (isFlagSet(64)) {
			ByteReader.readShort(data, o);
			o += 2;
		}

		if (isFlagSet(32)) {
			int skipped = ByteReader.readInt(data, o);
			o += 4;
		}

		// Bit 512 adds a 4-byte count followed by that many 4-byte integers, so count n takes 4 +
		// 4n bytes.
		if (isFlagSet(512)) {
			int length1 = ByteReader.readInt(data, o);
			o += 4;
			int values[] = new int[length1];
			for (int i = 0; i != length1; i++) {
				int val = ByteReader.readInt(data, o);
				o += 4;
				values[i] = val;
			}

			new IntArray(length1, values);
		}
	}

	private boolean isFlagSet(int flag) {
		return (flag & flags) != 0;
	}

	/**
	 * Returns the bytes consumed, starting at 4 for the flags word; e.g. flags 1|32 give 4+2+4 =
	 * 10, and bit 512 with count 3 adds another 4+12.
	 */
	public final int readFrom(byte refdata[], int offset) {
		int segLen = 4;
		int o = offset;
		// Sets flags before any check, so isFlagSet below tests this header's bits.
		flags = ByteReader.readInt(refdata, o);
		o += 4;

		if (isFlagSet(1)) {
			ShortHolder holder = new ShortHolder(ByteReader.readShort(refdata, o));
			o += 2;
			segLen += 2;
		}

		if (isFlagSet(2)) {
			ByteReader.readShort(refdata, o);
			o += 2;
			segLen += 2;
		}

		if (isFlagSet(4)) {
			ByteReader.readShort(refdata, o);
			o += 2;
			segLen += 2;
		}

		if (isFlagSet(64)) {
			ByteReader.readShort(refdata, o);
			o += 2;
			segLen += 2;
		}

		if (isFlagSet(32)) {
			int skipped = ByteReader.readInt(refdata, o);
			o += 4;
			segLen += 4;
		}

		if (isFlagSet(512)) {
			int length1 = ByteReader.readInt(refdata, o);
			o += 4;
			segLen += 4;
			int values[] = new int[length1];
			for (int i = 0; i != length1; i++) {
				int val = ByteReader.readInt(refdata, o);
				o += 4;
				segLen += 4;
				values[i] = val;
			}

			new IntArray(length1, values);
		}

		return segLen;
	}

	private int flags;
}
