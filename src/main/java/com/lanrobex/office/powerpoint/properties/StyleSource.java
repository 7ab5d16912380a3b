package com.lanrobex.office.powerpoint.properties;

/**
 * A reference to a style of the theme by its index (from 1; fills from 1001 are background fills),
 * with the color the style is drawn in.
 */
public final class StyleSource extends PropertyValue {
	private final boolean line;
	private final int index;
	private final ColorValue color;

	public StyleSource(boolean line, int index, ColorValue color) {
		this.line = line;
		this.index = index;
		this.color = color;
	}

	public final boolean isLine() {
		return line;
	}

	public final int getIndex() {
		return index;
	}

	public final ColorValue getColor() {
		return color;
	}
}
