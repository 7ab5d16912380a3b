/*
 * Base for shapes with styling: holds fill, line and effect style references, fill properties, a
 * theme, a style mode and lock and auto-fit flags, all copied in by StyledShapeBuilder.buildCopy.
 * The accessors read these or resolve them against a ShapeFactory. They return null when the
 * reference they read is unset.
 */
package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.model.shapes.types.AutoMode;
import com.lanrobex.office.powerpoint.styles.ShapeFactory;
import com.lanrobex.office.powerpoint.properties.ColorValue;
import com.lanrobex.office.powerpoint.properties.Defaults;
import com.lanrobex.office.powerpoint.properties.FillProperties;
import com.lanrobex.office.powerpoint.properties.PropertyValue;
import com.lanrobex.office.powerpoint.properties.StyleReference;
import com.lanrobex.office.powerpoint.properties.ValueProvider;
import com.lanrobex.office.powerpoint.themes.ShapeTheme;

public abstract class StyledShape extends Shape {

	/**
	 * Starts as Defaults.defaultValue(), but buildCopy overwrites it with the builder's value,
	 * which is null unless setTextDefault was called.
	 */
	PropertyValue textDefault = Defaults.defaultValue();
	FillProperties fillProperties;
	StyleReference fillRef;
	StyleReference lineRef;
	StyleReference effectRef;

	protected ShapeTheme theme;

	AutoMode styleMode;
	boolean lockText, lockPosition, lockSize, lockRotation, lockAspect, autoFit;

	protected StyledShape(PresentationContext context, EntryKey shapeId, String name) {
		super(context, shapeId, name);

	}

	public final PropertyValue resolveText(ShapeFactory factory) {
		return fillRef != null ? (PropertyValue)fillRef.resolve(factory) : null;
	}

	public final FillProperties resolveLine(ShapeFactory factory) {
		// The resolved object is cast to ValueProvider and its value to FillProperties; any other
		// type throws ClassCastException.
		return lineRef != null ? (FillProperties) ((ValueProvider) lineRef.resolve(factory))
				.getValue() : null;
	}

	public final PropertyValue getTextDefault() {
		return textDefault;
	}

	public final ColorValue getFillColor() {
		return fillRef != null ? fillRef.getColor() : null;

	}

	public final FillProperties getFillProperties() {
		return fillProperties;
	}

	public final ColorValue getLineColor() {
		return lineRef != null ? lineRef.getColor() : null;

	}

	public final ShapeTheme getTheme() {
		return theme;

	}
}
