/*
 * Reads a 28-byte atom body: an int value, a 16-byte block handed to Bounds, and two ints that
 * form a Point.
 */
package com.lanrobex.office.powerpoint.format.ppt.records.sheet;

import com.lanrobex.office.powerpoint.format.ppt.records.base.AtomRecord;
import com.lanrobex.office.util.ByteReader;
import com.lanrobex.office.powerpoint.util.io.struct.basic.Bounds;
import com.lanrobex.office.powerpoint.util.io.struct.basic.Point;

public class TextAnchorRecord extends AtomRecord{

	private int value;
	private Bounds body;
	private Point location;
	
	public TextAnchorRecord(byte[] recordBuffer, int offset, int index){
		readHeader(recordBuffer, offset);
		
		int currOffset = offset + 8;
		this.value = ByteReader.readInt(recordBuffer, currOffset);
		currOffset += 4;
		byte[] buffer = new byte[16];
		System.arraycopy(recordBuffer, currOffset, buffer, 0, buffer.length);
		currOffset += buffer.length;
		body = new Bounds(buffer);
		
		// The x and y ints follow 4 + 16 = 20 bytes into the body, so they sit at body offsets 20
		// and 24.
		int x = ByteReader.readInt(recordBuffer, currOffset);
		currOffset += 4;
		int y = ByteReader.readInt(recordBuffer, currOffset);
		location = new Point(x, y);
	}
	
	public static final int TYPE = 12001;
}
