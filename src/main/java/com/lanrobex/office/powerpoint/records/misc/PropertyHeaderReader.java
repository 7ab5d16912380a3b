/*
 * Reads a leading 4-byte word, then a PropertyHeader right after it, and returns the total bytes
 * consumed: the header's own count plus those 4 bytes; e.g. a header of 10 bytes gives 14.
 */
package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.util.ByteReader;

public final class PropertyHeaderReader {
	public PropertyHeaderReader() {
	}

	public final int readHeader(byte data[], int offset) {
		int verAndInst = ByteReader.readInt(data, offset);
		offset += 4;
		header = new PropertyHeader();
		int length = header.readFrom(data, offset);
		return length + 4;
	}

	private PropertyHeader header;
}
