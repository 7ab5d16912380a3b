package com.lanrobex.office.powerpoint.records.misc;

/**
 * Marks the records that own a list of headers and footers atoms.
 */
public interface OwnerRecord {
}
