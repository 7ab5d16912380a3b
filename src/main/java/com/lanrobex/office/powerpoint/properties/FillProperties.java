package com.lanrobex.office.powerpoint.properties;

/**
 * How a shape is filled and outlined. A null fill or line draws nothing.
 */
public final class FillProperties {
	private PropertyValue fill;
	private ColorValue lineColor;
	private float lineWidth;

	public final PropertyValue getFill() {
		return fill;
	}

	public final void setFill(PropertyValue fill) {
		this.fill = fill;
	}

	public final ColorValue getLineColor() {
		return lineColor;
	}

	/**
	 * Width in master units (576 an inch).
	 */
	public final float getLineWidth() {
		return lineWidth;
	}

	public final void setLine(ColorValue color, float width) {
		this.lineColor = color;
		this.lineWidth = width;
	}
}
