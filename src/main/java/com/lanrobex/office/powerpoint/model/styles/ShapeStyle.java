package com.lanrobex.office.powerpoint.model.styles;

import com.lanrobex.office.powerpoint.styles.ShapeFactory;

/**
 * A sheet whose shapes are drawn: a master, a layout or a slide. Its theme resolves the colors and
 * style references of the shapes.
 */
public interface ShapeStyle {
	ShapeFactory getTheme();
}
