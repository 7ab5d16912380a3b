/*
 * Constructed from a PropertyHeader; holds no fields.
 */
package com.lanrobex.office.powerpoint.records.misc;

public final class ShapeHolder {
	public ShapeHolder(PropertyHeader header) {
		super();
	}
}
