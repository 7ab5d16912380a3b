package com.lanrobex.office.powerpoint.util.io.struct.basic;

import com.lanrobex.office.util.ByteReader;

/**
 * Sixteen bytes read as eight little-endian shorts, such as the fields of a SYSTEMTIME (year,
 * month, day of week, day, hour, minute, second, millisecond).
 */
public final class Bounds {
	private final short[] values = new short[8];

	public Bounds(byte[] data) {
		for (int i = 0; i < values.length; i++) {
			values[i] = ByteReader.readShort(data, 2 * i);
		}
	}

	public final short get(int index) {
		return values[index];
	}
}
