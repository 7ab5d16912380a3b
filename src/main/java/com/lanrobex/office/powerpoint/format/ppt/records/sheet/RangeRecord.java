/*
 * Reads an atom whose body is two ints, the first at body offset 0 and the second at offset 4,
 * directly after the 8-byte record header.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.sheet;

import com.lanrobex.office.powerpoint.format.ppt.records.base.AtomRecord;
import com.lanrobex.office.util.ByteReader;

public class RangeRecord extends AtomRecord{

	private int first;
	private int second;
	
	public RangeRecord(byte[] recordBuffer, int offset, int index){
		readHeader(recordBuffer, offset);
		
		int currOffset = offset + 8;
		first = ByteReader.readInt(recordBuffer, currOffset + 0);
		second = ByteReader.readInt(recordBuffer, currOffset + 4);
	}
	
	public static final int TYPE = 12007;
}
