package com.lanrobex.office.powerpoint.format.ppt.records.sheet;

import com.lanrobex.office.drawing.binary.records.DrawingRecord;
import com.lanrobex.office.drawing.binary.records.DrawingRecordFactory;
import com.lanrobex.office.drawing.binary.records.DrawingRoot;
import com.lanrobex.office.drawing.binary.records.ShapeDataRecord;
import com.lanrobex.office.drawing.binary.records.ShapeIdRecord;
import com.lanrobex.office.powerpoint.format.ppt.records.base.RecordContainer;
import com.lanrobex.office.powerpoint.records.misc.DrawingContainer;
import com.lanrobex.office.util.ByteReader;

import java.util.List;
import java.util.Vector;

public class TableContainer extends RecordContainer {

	private DrawingRecord[] tables;
	private DrawingContainer[] cells;
	
	public TableContainer(byte[] data, int offset, int index) {
		readHeader(data, offset);
		
		int currOffset = offset + 8;
		byte[] buffer = new byte[this.getLength()];
		System.arraycopy(data, currOffset, buffer, 0, buffer.length);
		DrawingRecordFactory reader = new DrawingRecordFactory();
		Vector v = new Vector();
		parseRecords(reader, buffer, 0, buffer.length, v);
		tables = new DrawingRecord[v.size()];
		for(int i = 0 ; i < tables.length; i++) {
			tables[i] = (DrawingRecord)v.get(i);
		}
		
		v = new Vector();
		collectCells(tables, v);
		
		cells = new DrawingContainer[v.size()];
		for(int i = 0 ; i < cells.length; i++) {
			cells[i] = (DrawingContainer)v.get(i);
		}
	}
	
	private static void parseRecords(DrawingRecordFactory reader, byte[] data, int offset, int size, Vector v) {
		// every record has an 8-byte header whose length field sits at offset 4
		do {
			int recSize = ByteReader.readInt(data, offset + 4) + 8;
			DrawingRecord r = reader.create(data, offset);
			r.read(data, offset, reader);
			v.add(r);
			int bytesRead = r.getRecordSize();
			if (bytesRead != recSize)
				recSize = bytesRead;
			offset += recSize;
			size -= recSize;
		} while (size >= 8);
	}
	
	private void collectCells(DrawingRecord[] tables, Vector v) {
		for (int i = 0; i != tables.length; ++i) {
			if (tables[i] instanceof ShapeDataRecord) {
				ShapeDataRecord mcd = (ShapeDataRecord) tables[i];
				DrawingContainer c = new DrawingContainer(mcd);
				v.add(c);
				for (int j = i; j >= 0; --j) {
					if (tables[j] instanceof ShapeIdRecord) {
						ShapeIdRecord mtu = (ShapeIdRecord) tables[j];
						c.setId(mtu.getShapeId());
						break;
					}
				}
			}
			else if (tables[i].isContainer()) {
				List subList = tables[i].getChildren();
				DrawingRecord[] sublist = new DrawingRecord[subList.size()];
				subList.toArray(sublist);
				collectCells(sublist, v);
			}
		}
	}
	
	public final DrawingRoot getRoot() {
        if (null == tables || tables.length <= 0) {
            return null;
        }
        return (DrawingRoot)tables[0];
    }
	
	public final DrawingContainer[] getCells() {
		return cells;
	}
	
	public static final int TYPE = 1036;
}
