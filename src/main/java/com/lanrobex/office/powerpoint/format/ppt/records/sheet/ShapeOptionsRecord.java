/*
 * Decodes a 24-byte atom body: an int id, 8 raw bytes copied as is, left and top ints, a flags
 * short and one more short. Visibility and locking come from bit tests on the flags.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.sheet;

import com.lanrobex.office.powerpoint.format.ppt.records.base.AtomRecord;
import com.lanrobex.office.util.ByteReader;

public class ShapeOptionsRecord extends AtomRecord{

	private int id;
	private byte[] data;
	private int left;
	private int top;
	private short flags;
	private short extra;
	
	public ShapeOptionsRecord(byte[] recordBuffer, int offset, int index){
		readHeader(recordBuffer, offset);
		
		int currOffset = offset + 8;
		id = ByteReader.readInt(recordBuffer, currOffset + 0);
		data = new byte[8];
		System.arraycopy(recordBuffer, currOffset + 4, data, 0, data.length);
		left = ByteReader.readInt(recordBuffer, currOffset + 12);
		top = ByteReader.readInt(recordBuffer, currOffset + 16);
		flags = ByteReader.readShort(recordBuffer, currOffset + 20);
		extra = ByteReader.readShort(recordBuffer, currOffset + 22);
	}
	
	/**
	 * True when any bit of the mask is set in flags. For example, flags 0x5 makes both isVisible
	 * (0x1) and isLocked (0x4) true, while 0x2 makes both false.
	 */
	private boolean hasFlag(int flag) {
		return (flag & flags) != 0;
	}
	
	public static final int TYPE = 1007;

	public final int getId() {
		return id;
	}

	public final int getLeft() {
		return left;
	}

	public final boolean isVisible() {
		return hasFlag(0x1);
	}
	
	public final boolean isLocked() {
		return hasFlag(0x4);
	}
}
