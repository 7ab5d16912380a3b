/*
 * Reads an atom whose body is one flag byte, taken directly after the 8-byte record header.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.crypt;

import com.lanrobex.office.powerpoint.format.ppt.records.base.AtomRecord;

public class FlagRecord extends AtomRecord{

	private byte flag;
	
	public FlagRecord(byte[] recordBuffer, int offset, int index){
		readHeader(recordBuffer, offset);
		
		int currOffset = offset + 8;
		flag = recordBuffer[currOffset];
	}
	
	public static final int TYPE = 3036;
}
