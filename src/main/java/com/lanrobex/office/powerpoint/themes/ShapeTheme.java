package com.lanrobex.office.powerpoint.themes;

import com.lanrobex.office.powerpoint.model.ColorScheme;

/**
 * The theme a shape was styled with.
 */
public interface ShapeTheme {
	ColorScheme getColorScheme();
}
