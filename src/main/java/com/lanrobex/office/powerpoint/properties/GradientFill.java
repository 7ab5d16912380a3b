package com.lanrobex.office.powerpoint.properties;

/**
 * A fill whose color runs through stops, each a color at a position from 0 to 1.
 */
public abstract class GradientFill extends PropertyValue {
	private final ColorValue[] colors;
	private final float[] positions;

	protected GradientFill(ColorValue[] colors, float[] positions) {
		this.colors = colors;
		this.positions = positions;
	}

	public final ColorValue[] getColors() {
		return colors;
	}

	public final float[] getPositions() {
		return positions;
	}
}
