/*
 * Reads a 4-byte flags word at offset, with no record header before it. It then walks the optional
 * fields in a fixed order, reading each one only when its bit is set and moving a cursor past it.
 * The order of the checks, not the bit values, defines the layout: flag 2 first, then flag 1, then
 * the counted pair list of flag 4, then ten shorts alternating between bits 8 to 128 and bits 256
 * to 4096. A value whose bit is clear stays 0.
 */
package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.util.ByteReader;

// A flags word followed by the optional fields it marks as present.
public final class OptionalFieldsRecord {
	private int flags;
	private short value0;
	private short value1;
	private short value2;
	private short value3;
	private short value4;
	private short value5;
	private short value6;
	private short value7;
	private short value8;
	private short value9;

	public OptionalFieldsRecord(byte data[], int offset, int length) {
		int o = offset;
		flags = ByteReader.readInt(data, o);
		o += 4;

		// The flag 2 short comes before the flag 1 short, so reordering these blocks would shift
		// every field read after them.
		if (isFlagSet(2)) {
			ByteReader.readShort(data, o);
			o += 2;
		}

		if (isFlagSet(1)) {
			ByteReader.readShort(data, o);
			o += 2;
		}

		// Pair list: a short count followed by count pairs of shorts, taking 2 + 4*count bytes;
		// e.g. count 3 moves o forward by 14. A negative count throws when the array is allocated.
		if (isFlagSet(4)) {
			short count = ByteReader.readShort(data, o);
			o += 2;
			ShortPair pairs[] = new ShortPair[count];
			for (int i = 0; i != count; i++) {
				short first = ByteReader.readShort(data, o);
				o += 2;
				short second = ByteReader.readShort(data, o);
				o += 2;
				pairs[i] = new ShortPair(first, second);
			}

			new ShortPairList(count, pairs);
		}

		// From here each set bit adds one 2-byte short; e.g. flags 8|256|16 fill value0, value1
		// and value2 from six consecutive bytes.
		if (isFlagSet(8)) {
			value0 = ByteReader.readShort(data, o);
			o += 2;
		}

		if (isFlagSet(256)) {
			value1 = ByteReader.readShort(data, o);
			o += 2;
		}

		if (isFlagSet(16)) {
			value2 = ByteReader.readShort(data, o);
			o += 2;
		}

		if (isFlagSet(512)) {
			value3 = ByteReader.readShort(data, o);
			o += 2;
		}

		if (isFlagSet(32)) {
			value4 = ByteReader.readShort(data, o);
			o += 2;
		}

		if (isFlagSet(1024)) {
			value5 = ByteReader.readShort(data, o);
			o += 2;
		}

		if (isFlagSet(64)) {
			value6 = ByteReader.readShort(data, o);
			o += 2;
		}

		if (isFlagSet(2048)) {
			value7 = ByteReader.readShort(data, o);
			o += 2;
		}

		if (isFlagSet(128)) {
			value8 = ByteReader.readShort(data, o);
			o += 2;
		}

		// The cursor is not advanced after the last field because nothing is read after it.
		if (isFlagSet(4096)) {
			value9 = ByteReader.readShort(data, o);
		}
	}

	/**
	 * True when any bit of flag is set in flags; every caller passes a single bit.
	 */
	private boolean isFlagSet(int flag) {
		return (flag & flags) != 0;
	}

	public final short getValue0() {
		return value0;
	}

	public final short getValue1() {
		return value1;
	}

	public final short getValue2() {
		return value2;
	}

	public final short getValue3() {
		return value3;
	}

	public final short getValue4() {
		return value4;
	}

	public final short getValue5() {
		return value5;
	}

	public final short getValue6() {
		return value6;
	}

	public final short getValue7() {
		return value7;
	}

	public final short getValue8() {
		return value8;
	}

	public final short getValue9() {
		return value9;
	}
}
