package com.lanrobex.office.powerpoint.properties;

import com.lanrobex.office.powerpoint.properties.records.StyleDefaults;

/**
 * The text defaults used where a presentation sets none.
 */
public final class DefaultStyles {
	public static final StyleDefaults STANDARD = new StyleDefaults(18f);

	private DefaultStyles() {
	}
}
