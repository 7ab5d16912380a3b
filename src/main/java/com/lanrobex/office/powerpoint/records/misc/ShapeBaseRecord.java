package com.lanrobex.office.powerpoint.records.misc;

/**
 * Marks the records that a shape binding starts from.
 */
public interface ShapeBaseRecord {
}
