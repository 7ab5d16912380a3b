package com.lanrobex.office.powerpoint.properties;

/**
 * A gradient along a straight line at an angle, in degrees clockwise from left to right.
 */
public final class LinearGradientFill extends GradientFill {
	private final float angle;

	public LinearGradientFill(ColorValue[] colors, float[] positions, float angle) {
		super(colors, positions);
		this.angle = angle;
	}

	public final float getAngle() {
		return angle;
	}
}
