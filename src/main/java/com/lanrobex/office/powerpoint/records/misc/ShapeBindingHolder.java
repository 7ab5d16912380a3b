/*
 * Takes a shape base record, a binding record and a property header when constructed.
 */
package com.lanrobex.office.powerpoint.records.misc;

public final class ShapeBindingHolder {
	public ShapeBindingHolder(ShapeBaseRecord base, ShapeBindingRecord rec, PropertyHeader header) {
		super();
	}
}
