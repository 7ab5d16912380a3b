package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.styles.ShapeFactory;
import com.lanrobex.office.powerpoint.properties.ColorValue;
import com.lanrobex.office.powerpoint.properties.Defaults;
import com.lanrobex.office.powerpoint.properties.PropertyValue;
import com.lanrobex.office.powerpoint.properties.StyleReference;

import java.io.Serializable;

/**
 * A reference to a fill style.
 * 
 */
public final class ShapeFillRef implements Serializable {

	private PresentationContext context;
	private StyleReference fill;
	private boolean locked;

	/**
	 * Starts with a reference built from a null source rather than a null field, until setFill or
	 * setFillValue replaces it.
	 */
	public ShapeFillRef(PresentationContext context, boolean locked) {
		this.context = context;
		this.fill = StyleReference.create(null);
		this.locked = locked;
	}

	public ColorValue getColor() {
		return fill.getColor();
	}

	/**
	 * Resolves the fill against the shape factory, returning the resolved fill
	 * value or a default value.
	 * 
	 * @param factory The shape factory to resolve the fill against
	 * @return The resolved value
	 */
	public PropertyValue resolveFill(ShapeFactory factory) {
		PropertyValue value = (PropertyValue) fill.resolve(factory);
		// When nothing resolves, callers get the shared default instead of null.
		return (value == null) ? Defaults.defaultValue() : value;
	}

	public void setFill(StyleReference fill) {
		this.fill = fill;
	}

	/**
	 * Wraps a plain value in a reference and replaces any earlier reference.
	 */
	public void setFillValue(PropertyValue fill) {
		this.fill = StyleReference.create(fill);
	}
}
