/*
 * Wraps one color as a fill, which StyleReference.getColor reads through getColor.
 */
package com.lanrobex.office.powerpoint.properties;

/**
 * A fill of one color.
 */
public final class SolidFill extends PropertyValue {
	private final ColorValue color;

	public SolidFill(ColorValue color) {
		this.color = color;
	}

	public final ColorValue getColor() {
		return color;
	}
}
