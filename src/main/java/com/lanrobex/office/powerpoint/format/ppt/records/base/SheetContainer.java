package com.lanrobex.office.powerpoint.format.ppt.records.base;

/**
 * A container for one sheet: a main master, slide, notes or handout.
 */
public abstract class SheetContainer extends RecordContainer {
}
