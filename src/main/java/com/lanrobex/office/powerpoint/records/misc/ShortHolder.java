/*
 * Constructed from one short value, as PropertyHeader does for its bit 1 field.
 */
package com.lanrobex.office.powerpoint.records.misc;

public final class ShortHolder {
	public ShortHolder(short value) {
		super();
	}
}
