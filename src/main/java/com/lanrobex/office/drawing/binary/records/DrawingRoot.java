package com.lanrobex.office.drawing.binary.records;

/**
 * The drawing container of a sheet (OfficeArtDgContainer): its shape groups and background shape.
 */
public final class DrawingRoot extends DrawingRecord {
	public static final int RECORD_ID = 0xF002;
}
