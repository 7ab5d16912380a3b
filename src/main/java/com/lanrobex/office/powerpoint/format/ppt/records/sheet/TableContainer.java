/*
 * Copies the container's body out of the buffer and parses it into a flat list of top-level
 * drawing records. It then walks those records and their nested children, wrapping each
 * ShapeDataRecord as a DrawingContainer cell. Each cell takes its id from the nearest
 * ShapeIdRecord at or before it in the same list.
 */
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
		Vector collected = new Vector();
		parseRecords(reader, buffer, 0, buffer.length, collected);
		tables = new DrawingRecord[collected.size()];
		for(int i = 0 ; i < tables.length; i++) {
			tables[i] = (DrawingRecord)collected.get(i);
		}
		
		collected = new Vector();
		collectCells(tables, collected);
		
		cells = new DrawingContainer[collected.size()];
		for(int i = 0 ; i < cells.length; i++) {
			cells[i] = (DrawingContainer)collected.get(i);
		}
	}
	
	private static void parseRecords(DrawingRecordFactory reader, byte[] data, int offset, int size, Vector records) {
		// every record has an 8-byte header whose length field sits at offset 4
		do {
			// The expected size is the length field plus the 8-byte header, so a length of 100
			// gives 108.
			int recSize = ByteReader.readInt(data, offset + 4) + 8;
			DrawingRecord record = reader.create(data, offset);
			record.read(data, offset, reader);
			records.add(record);
			int bytesRead = record.getRecordSize();
			// The size the record reports after reading wins over the header value, so the walk
			// advances by what the parser actually consumed.
			if (bytesRead != recSize)
				recSize = bytesRead;
			// The loop always reads at least one record and stops once fewer than 8 bytes, too few
			// for a header, remain.
			offset += recSize;
			size -= recSize;
		} while (size >= 8);
	}
	
	private void collectCells(DrawingRecord[] tables, Vector found) {
		for (int i = 0; i != tables.length; ++i) {
			if (tables[i] instanceof ShapeDataRecord) {
				ShapeDataRecord mcd = (ShapeDataRecord) tables[i];
				DrawingContainer cell = new DrawingContainer(mcd);
				found.add(cell);
				// Searches backward from the current index, including it, for the nearest
				// ShapeIdRecord in the same list; if none exists, the cell's id is left unset.
				for (int j = i; j >= 0; --j) {
					if (tables[j] instanceof ShapeIdRecord) {
						ShapeIdRecord mtu = (ShapeIdRecord) tables[j];
						cell.setId(mtu.getShapeId());
						break;
					}
				}
			}
			else if (tables[i].isContainer()) {
				List subList = tables[i].getChildren();
				DrawingRecord[] sublist = new DrawingRecord[subList.size()];
				subList.toArray(sublist);
				collectCells(sublist, found);
			}
		}
	}
	
	public final DrawingRoot getRoot() {
        // Returns the first top-level record as the root, or null when parsing produced none; the
        // cast assumes that record is a DrawingRoot.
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
