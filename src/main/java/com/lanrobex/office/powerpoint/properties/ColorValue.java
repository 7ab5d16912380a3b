package com.lanrobex.office.powerpoint.properties;

import com.lanrobex.office.powerpoint.model.ColorScheme;
import com.lanrobex.office.powerpoint.model.ThemeColorSlot;

/**
 * A color: an RGB value, a slot of the theme's color scheme, the background color, or none.
 */
public final class ColorValue {
	public static final ColorValue BACKGROUND = new ColorValue(0, null, 1);
	public static final ColorValue NONE = new ColorValue(0, null, 2);

	private final int rgb;
	private final ThemeColorSlot slot;
	private final int special;

	private ColorValue(int rgb, ThemeColorSlot slot, int special) {
		this.rgb = rgb;
		this.slot = slot;
		this.special = special;
	}

	public static ColorValue rgb(int rgb) {
		return new ColorValue(rgb & 0xFFFFFF, null, 0);
	}

	public static ColorValue scheme(ThemeColorSlot slot) {
		return new ColorValue(0, slot, 0);
	}

	public final boolean matches(ColorValue other) {
		return other != null && rgb == other.rgb && slot == other.slot && special == other.special;
	}

	/**
	 * The opaque ARGB color; a scheme slot is looked up in the scheme, and none gives transparent.
	 */
	public final int resolve(ColorScheme scheme) {
		if (special == 2) {
			return 0;
		}
		if (slot != null) {
			return scheme != null ? scheme.get(slot).resolve(null) : (slot.name().startsWith("Dark") ? 0xFF000000 : 0xFFFFFFFF);
		}
		if (special == 1) {
			return 0xFFFFFFFF;
		}
		return 0xFF000000 | rgb;
	}
}
