package com.lanrobex.office.powerpoint.properties;

/**
 * Where a shape stands on its sheet, in master units (576 an inch). An empty geometry (no width or
 * height) takes the one of the placeholder the shape inherits from.
 */
public final class ShapeGeometry {
	private float left;
	private float top;
	private float width;
	private float height;

	public final void setBounds(float left, float top, float width, float height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public final boolean isEmpty() {
		return width <= 0 && height <= 0;
	}

	public final float getLeft() {
		return left;
	}

	public final float getTop() {
		return top;
	}

	public final float getWidth() {
		return width;
	}

	public final float getHeight() {
		return height;
	}
}
