package com.lanrobex.office.drawing.binary.records;

import com.lanrobex.office.util.ByteReader;

/**
 * The shape atom (OfficeArtFSP): the shape's id and flags; the instance is the shape type.
 */
public final class ShapeIdRecord extends DrawingRecord {
	public static final int RECORD_ID = 0xF00A;

	public final int getShapeId() {
		return getData().length >= 4 ? ByteReader.readInt(getData(), 0) : 0;
	}

	public final int getFlags() {
		return getData().length >= 8 ? ByteReader.readInt(getData(), 4) : 0;
	}
}
