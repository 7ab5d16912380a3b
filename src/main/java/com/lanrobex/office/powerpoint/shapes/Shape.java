/*
 * Root of the shape types: it fixes a key and name at construction and keeps base flags, geometry
 * and placeholder info. ShapeBuilder.buildShape writes these fields directly after creating the
 * instance. A shape counts as a placeholder exactly when placeholder info is present, though
 * subclasses may override that check.
 */
package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.common.util.debug.check.Assert;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.properties.PlaceholderInfo;
import com.lanrobex.office.powerpoint.properties.ShapeGeometry;
import com.lanrobex.office.powerpoint.properties.records.PlaceholderWrapper;

public abstract class Shape {

	private EntryKey shapeId;
	private String name;
	boolean hidden;
	boolean locked;
	boolean hasReflection;
	boolean hasShadow;
	boolean hasGlow;
	boolean hasSoftEdges;

	ShapeGeometry geometry;

	PlaceholderInfo placeholderInfo;

	protected Shape(PresentationContext context, EntryKey shapeId,
			String name) {
		this.shapeId = shapeId;
		this.name = name;
	}

	public boolean isPlaceholder() {
		return this.placeholderInfo != null;
	}

	public final EntryKey getShapeId() {
		return shapeId;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Builds a new PlaceholderWrapper on every call, after passing the placeholder info to
	 * Assert.check; that info is null on shapes built without setPlaceholderInfo.
	 */
	public final PlaceholderWrapper getPlaceholderRef() {
		Assert.check(placeholderInfo);
		return new PlaceholderWrapper(placeholderInfo);
	}

	public final ShapeGeometry getGeometry() {
		return geometry;
	}
	
	@Override
	public String toString() {
		return "Shape [ID=" + shapeId + ", name=" + name + "]";

	}

}
