package com.lanrobex.office.drawing.binary.records;

import com.lanrobex.office.util.ByteReader;

/**
 * Creates the OfficeArt record for the record id at offset; read fills it.
 */
public class DrawingRecordFactory {
	public DrawingRecord create(byte[] bytes, int offset) {
		switch (ByteReader.readUShort(bytes, offset + 2)) {
		case DrawingRoot.RECORD_ID:
			return new DrawingRoot();
		case ShapeIdRecord.RECORD_ID:
			return new ShapeIdRecord();
		case ShapeDataRecord.RECORD_ID:
			return new ShapeDataRecord();
		default:
			return new DrawingRecord();
		}
	}
}
