/*
 * Reads an atom whose body is a single int, starting right after the 8-byte record header; nothing
 * else in the body is read.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.crypt;

import com.lanrobex.office.powerpoint.format.ppt.records.base.AtomRecord;
import com.lanrobex.office.util.ByteReader;

public class SingleIntRecord extends AtomRecord{

	private int value;
	
	public SingleIntRecord(byte[] recordBuffer, int offset, int index){
		readHeader(recordBuffer, offset);
		
		int currOffset = offset + 8;
		value = ByteReader.readInt(recordBuffer, currOffset);
	}
	
	public static final int TYPE = 3009;
}
