package com.lanrobex.office.powerpoint.properties;

import com.lanrobex.office.powerpoint.properties.values.PathType;

/**
 * A gradient from the center outwards, along the shape of its path type.
 */
public final class PathGradientFill extends GradientFill {
	private final PathType type;

	public PathGradientFill(ColorValue[] colors, float[] positions, PathType type) {
		super(colors, positions);
		this.type = type;
	}

	/**
	 * The shading: its path type.
	 */
	public final PathGradientFill getShade() {
		return this;
	}

	public final PathType getType() {
		return type;
	}
}
