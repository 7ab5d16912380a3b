package com.lanrobex.office.powerpoint.properties;

import com.lanrobex.office.powerpoint.properties.values.ImageRef;

/**
 * An image whose tones are mapped between a dark and a light color.
 */
public final class DuotoneFill extends PropertyValue {
	private final ImageRef image;
	private final ColorValue darkColor;
	private final ColorValue lightColor;

	public DuotoneFill(ImageRef image, ColorValue darkColor, ColorValue lightColor) {
		this.image = image;
		this.darkColor = darkColor;
		this.lightColor = lightColor;
	}

	public final ImageRef getImage() {
		return image;
	}

	public final ColorValue getDarkColor() {
		return darkColor;
	}

	public final ColorValue getLightColor() {
		return lightColor;
	}
}
