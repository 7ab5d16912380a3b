/*
 * Accumulates theme colors, fonts, scheme colors and lists of backgrounds, outlines, placeholders
 * and images, then build puts them into a new ShapeFactory. build hands over the builder's own map
 * and list objects rather than copies, so add calls made after build also change every factory
 * already built from this builder. A repeated map key replaces the earlier entry. Lists keep
 * insertion order and duplicates.
 */
package com.lanrobex.office.powerpoint.styles;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.model.ColorScheme;
import com.lanrobex.office.powerpoint.model.ThemeColorSlot;
import com.lanrobex.office.powerpoint.properties.ColorValue;
import com.lanrobex.office.powerpoint.properties.FillProperties;
import com.lanrobex.office.powerpoint.properties.PictureProperties;
import com.lanrobex.office.powerpoint.properties.PropertyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder for shape factories
 * 
 */
public final class StyleBuilder {

	/**
	 * One scheme object per builder, updated in place by applyThemeColor and shared with every
	 * factory built from it.
	 */
	private ColorScheme colorScheme = new ColorScheme();
	private Map fonts = new HashMap();
	private Map schemeColors = new HashMap();
	private List backgrounds = new ArrayList();
	private List outlines = new ArrayList();
	private List placeholders = new ArrayList();
	private List images = new ArrayList();

	/**
	 * Creates the shape factory.
	 * 
	 * @param context the current context
	 * @return the new shape factory
	 */
	public ShapeFactory build(PresentationContext context) {
		final ShapeFactory result = new ShapeFactory(context);
		result.colorScheme = this.colorScheme;
		result.fonts = this.fonts;
		result.schemeColors = schemeColors;
		result.backgrounds = backgrounds;
		result.outlines = this.outlines;
		result.placeholders = this.placeholders;
		result.images = this.images;
		return result;
	}

	public StyleBuilder applyThemeColor(ThemeColorSlot slot, ColorValue color) {
		// Each slot maps to one ColorScheme setter, and a later call for the same slot overwrites
		// the earlier color; a null slot makes the switch throw NullPointerException.
		switch (slot) {
		case Dark1:
			colorScheme.setDark1(color);
			break;
		case Dark2:
			colorScheme.setDark2(color);
			break;
		case Light1:
			colorScheme.setLight1(color);
			break;
		case Light2:
			colorScheme.setLight2(color);
			break;

		case Accent1:
			colorScheme.setAccent1(color);
			break;
		case Accent2:
			colorScheme.setAccent2(color);
			break;
		case Accent3:
			colorScheme.setAccent3(color);
			break;
		case Accent4:
			colorScheme.setAccent4(color);
			break;
		case Accent5:
			colorScheme.setAccent5(color);
			break;
		case Accent6:
			colorScheme.setAccent6(color);
			break;

		case Hyperlink:
			colorScheme.setHyperlink(color);
			break;
		case HyperlinkFollowed:
			colorScheme.setHyperlinkFollowed(color);
			break;
		}
		return this;
	}

	public StyleBuilder addFont(String type, String name) {
		// HashMap.put replaces any font already stored under the same type.
		fonts.put(type, name);
		return this;
	}

	public StyleBuilder addSchemeColor(String key, String value) {
		schemeColors.put(key, value);
		return this;
	}

	public StyleBuilder addPlaceholder(PropertyValue value) {
		this.placeholders.add(value);
		return this;
	}

	public StyleBuilder addBackground(FillProperties value) {
		backgrounds.add(value);
		return this;
	}

	public StyleBuilder addImage(PictureProperties value) {
		images.add(value);
		return this;
	}

	public StyleBuilder addOutline(PropertyValue value) {
		this.outlines.add(value);
		return this;
	}

}
