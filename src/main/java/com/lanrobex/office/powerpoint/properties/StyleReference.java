package com.lanrobex.office.powerpoint.properties;

import com.lanrobex.office.powerpoint.styles.ShapeFactory;

/**
 * A property value as set on a shape, or a reference to a style of the theme.
 */
public final class StyleReference {
	private final PropertyValue value;

	private StyleReference(PropertyValue value) {
		this.value = value;
	}

	public static StyleReference create(PropertyValue value) {
		return new StyleReference(value);
	}

	/**
	 * The color of a style reference, or of a solid fill; null otherwise.
	 */
	public final ColorValue getColor() {
		if (value instanceof StyleSource) {
			return ((StyleSource) value).getColor();
		}
		if (value instanceof SolidFill) {
			return ((SolidFill) value).getColor();
		}
		return null;
	}

	/**
	 * The value, or the style of the theme it refers to (null when the theme has none at that
	 * index).
	 */
	public final Object resolve(ShapeFactory factory) {
		if (value instanceof StyleSource) {
			StyleSource source = (StyleSource) value;
			if (factory == null) {
				return null;
			}
			return source.isLine() ? factory.getLineStyle(source.getIndex()) : factory.getFillStyle(source.getIndex());
		}
		return value;
	}
}
