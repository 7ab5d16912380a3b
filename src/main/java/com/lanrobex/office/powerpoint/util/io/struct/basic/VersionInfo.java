package com.lanrobex.office.powerpoint.util.io.struct.basic;

import com.lanrobex.office.util.ByteReader;

/**
 * A version structure of the encryption records: a flags short and a 32-bit value.
 */
public final class VersionInfo {
	private final short flags;
	private final int value;

	public VersionInfo(byte[] data) {
		flags = ByteReader.readShort(data, 0);
		value = ByteReader.readInt(data, 2);
	}

	public final short getFlags() {
		return flags;
	}

	public final int getValue() {
		return value;
	}
}
