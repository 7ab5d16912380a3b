/*
 * Reads an atom whose 8-byte body holds an int id at offset 0, followed by two shorts: width at
 * offset 4 and height at offset 6.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.sheet;

import com.lanrobex.office.powerpoint.format.ppt.records.base.AtomRecord;
import com.lanrobex.office.util.ByteReader;

public class ShapeRecord extends AtomRecord{

	private int id;
	private short width;
	private short height;
	
	public ShapeRecord(byte[] recordBuffer, int offset, int index){
		readHeader(recordBuffer, offset);
		
		int currOffset = offset + 8;
		id = ByteReader.readInt(recordBuffer, currOffset + 0);
		width = ByteReader.readShort(recordBuffer, currOffset + 4);
		height = ByteReader.readShort(recordBuffer, currOffset + 6);
	}
	
	public static final int TYPE = 1009;
}
