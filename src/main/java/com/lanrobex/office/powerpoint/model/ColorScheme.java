/*
 * Holds a theme's twelve colors in an EnumMap keyed by slot. Each slot is filled through its own
 * setter and read back through get, which falls back to fixed RGB defaults for any slot not set.
 */
package com.lanrobex.office.powerpoint.model;

import com.lanrobex.office.powerpoint.properties.ColorValue;

import java.util.EnumMap;
import java.util.Map;

/**
 * The colors of a theme, by slot. An unset slot gives black for the dark ones and white for the
 * others.
 */
public final class ColorScheme {
	/**
	 * The EnumMap keeps one entry per slot, so calling a setter again replaces the earlier color.
	 * Putting null makes get fall back as if the slot were unset.
	 */
	private final Map<ThemeColorSlot, ColorValue> colors = new EnumMap<ThemeColorSlot, ColorValue>(ThemeColorSlot.class);

	public final ColorValue get(ThemeColorSlot slot) {
		ColorValue color = colors.get(slot);
		// The default is made on each call and never stored. Dark1 and Dark2 give 0x000000, and
		// every other slot, the hyperlink ones included, gives 0xFFFFFF.
		if (color == null) {
			color = ColorValue.rgb(slot == ThemeColorSlot.Dark1 || slot == ThemeColorSlot.Dark2 ? 0x000000 : 0xFFFFFF);
		}
		return color;
	}

	public final void setDark1(ColorValue color) {
		colors.put(ThemeColorSlot.Dark1, color);
	}

	public final void setLight1(ColorValue color) {
		colors.put(ThemeColorSlot.Light1, color);
	}

	public final void setDark2(ColorValue color) {
		colors.put(ThemeColorSlot.Dark2, color);
	}

	public final void setLight2(ColorValue color) {
		colors.put(ThemeColorSlot.Light2, color);
	}

	public final void setAccent1(ColorValue color) {
		colors.put(ThemeColorSlot.Accent1, color);
	}

	public final void setAccent2(ColorValue color) {
		colors.put(ThemeColorSlot.Accent2, color);
	}

	public final void setAccent3(ColorValue color) {
		colors.put(ThemeColorSlot.Accent3, color);
	}

	public final void setAccent4(ColorValue color) {
		colors.put(ThemeColorSlot.Accent4, color);
	}

	public final void setAccent5(ColorValue color) {
		colors.put(ThemeColorSlot.Accent5, color);
	}

	public final void setAccent6(ColorValue color) {
		colors.put(ThemeColorSlot.Accent6, color);
	}

	public final void setHyperlink(ColorValue color) {
		colors.put(ThemeColorSlot.Hyperlink, color);
	}

	public final void setHyperlinkFollowed(ColorValue color) {
		colors.put(ThemeColorSlot.HyperlinkFollowed, color);
	}
}
