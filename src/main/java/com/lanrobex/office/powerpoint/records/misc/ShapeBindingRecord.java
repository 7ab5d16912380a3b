package com.lanrobex.office.powerpoint.records.misc;

/**
 * Marks the records that bind a shape to its properties.
 */
public interface ShapeBindingRecord {
}
