package com.lanrobex.office.powerpoint.properties.records;

/**
 * The default text size of a presentation, in points; 0 when it sets none.
 */
public final class StyleDefaults {
	private float fontSize;

	public StyleDefaults(float fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * Takes the values this one lacks from the defaults given.
	 */
	public final void apply(StyleDefaults defaults) {
		if (fontSize <= 0) {
			fontSize = defaults.fontSize;
		}
	}

	public final float getFontSize() {
		return fontSize;
	}
}
