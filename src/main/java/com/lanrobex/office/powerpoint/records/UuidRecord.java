package com.lanrobex.office.powerpoint.records;

import com.lanrobex.office.powerpoint.format.binary.records.base.SimpleAtom;
import com.lanrobex.office.util.ByteReader;

import java.util.UUID;

/**
 * An atom holding a GUID: a little-endian int and two shorts, then eight bytes in order.
 */
public class UuidRecord extends SimpleAtom {
	public static final int TYPE = 2401;

	public UuidRecord(byte[] data, int offset, int length) {
		super(data, offset, length);
	}

	public final UUID getUuid() {
		byte[] d = getData();
		long high = ((ByteReader.readInt(d, 0) & 0xffffffffL) << 32)
				| ((ByteReader.readUShort(d, 4) & 0xffffL) << 16) | (ByteReader.readUShort(d, 6) & 0xffffL);
		long low = 0;
		for (int i = 8; i < 16; i++) {
			low = (low << 8) | (d[i] & 0xff);
		}
		return new UUID(high, low);
	}
}
