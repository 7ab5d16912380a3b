package com.lanrobex.office.powerpoint.styles;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.model.ColorScheme;
import com.lanrobex.office.powerpoint.themes.ShapeTheme;

import java.util.List;
import java.util.Map;

/**
 * The theme of a master, built by StyleBuilder: its color scheme, fonts, and the fill, background
 * and line styles that shapes refer to by index (from 1).
 */
public final class ShapeFactory implements ShapeTheme {
	private PresentationContext context;
	ColorScheme colorScheme;
	@SuppressWarnings("rawtypes")
	Map fonts;
	@SuppressWarnings("rawtypes")
	Map schemeColors;
	@SuppressWarnings("rawtypes")
	List backgrounds;
	@SuppressWarnings("rawtypes")
	List outlines;
	@SuppressWarnings("rawtypes")
	List placeholders;
	@SuppressWarnings("rawtypes")
	List images;

	public ShapeFactory(PresentationContext context) {
		this.context = context;
	}

	@Override
	public final ColorScheme getColorScheme() {
		return colorScheme;
	}

	/**
	 * The style at a 1-based index of the list, or null.
	 */
	@SuppressWarnings("rawtypes")
	private static Object at(List list, int index) {
		return index >= 1 && index <= list.size() ? list.get(index - 1) : null;
	}

	/**
	 * A fill style; indexes from 1001 name background fills.
	 */
	public final Object getFillStyle(int index) {
		return index > 1000 ? at(backgrounds, index - 1000) : at(placeholders, index);
	}

	public final Object getLineStyle(int index) {
		return at(outlines, index);
	}
}
