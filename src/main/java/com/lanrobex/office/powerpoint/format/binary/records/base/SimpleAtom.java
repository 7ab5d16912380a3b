package com.lanrobex.office.powerpoint.format.binary.records.base;

/**
 * An atom kept as its header and body bytes.
 */
public class SimpleAtom extends Record {
	private byte[] data;

	public SimpleAtom(byte[] data, int offset, int length) {
		readHeader(data, offset);
		this.data = new byte[Math.max(0, length - 8)];
		System.arraycopy(data, offset + 8, this.data, 0, this.data.length);
	}

	/**
	 * The body, without the header.
	 */
	public final byte[] getData() {
		return data;
	}
}
