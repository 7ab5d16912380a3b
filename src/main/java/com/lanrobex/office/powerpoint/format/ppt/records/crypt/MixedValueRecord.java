/*
 * Decodes an atom with an 8-byte body read at fixed offsets: an int value, a flags byte, a mode
 * byte and a short count. Getters expose the first three.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.crypt;

import com.lanrobex.office.powerpoint.format.ppt.records.base.AtomRecord;
import com.lanrobex.office.util.ByteReader;

public class MixedValueRecord extends AtomRecord{

	private int value;
	private byte flags;
	private byte mode;
	private short count;
	
	public MixedValueRecord(byte[] recordBuffer, int offset, int index){
		readHeader(recordBuffer, offset);
		
		int currOffset = offset + 8;
		value = ByteReader.readInt(recordBuffer, currOffset + 0);
		flags = recordBuffer[currOffset + 4];
		mode = recordBuffer[currOffset + 5];
		// The count short takes body bytes 6 and 7, after the two single bytes at 4 and 5.
		count = ByteReader.readShort(recordBuffer, currOffset + 6);
	}
	
	public static final int TYPE = 3011;

	public final int getValue() {
		return value;
	}

	public final byte getFlags() {
		return flags;
	}

	public final byte getMode() {
		return mode;
	}	
}
