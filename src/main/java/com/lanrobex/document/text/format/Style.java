package com.lanrobex.document.text.format;

/**
 * A pen style: its width in logical units and its color.
 */
public final class Style {
	private final int width;
	private final int color;

	public Style(int width, int color) {
		this.width = width;
		this.color = color;
	}

	public final int getWidth() {
		return width;
	}

	public final int getColor() {
		return color;
	}
}
