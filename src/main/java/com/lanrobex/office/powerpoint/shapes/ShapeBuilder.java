/*
 * Template for building shapes: a subclass supplies createShape, and buildShape calls it with the
 * builder's key and name. It then copies geometry, placeholder info and the base lock, hidden and
 * effect flags onto the instance. Subclass builders layer their own build methods on buildShape,
 * and each casts the result. Setters return this, so calls chain, typed as ShapeBuilder.
 */
package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.properties.PlaceholderInfo;
import com.lanrobex.office.powerpoint.properties.ShapeGeometry;

public abstract class ShapeBuilder {

	private EntryKey shapeId;
	private String name;
	private boolean hidden;
	private boolean locked;
	private boolean hasReflection;
	private boolean hasShadow;
	private boolean hasGlow;
	private boolean hasSoftEdges;

	private ShapeGeometry geometry;

	private PlaceholderInfo placeholderInfo;

	public ShapeBuilder(EntryKey shapeId, String name) {
		this.shapeId = shapeId;
		this.name = name;
		this.locked = false;
		this.hasShadow = false;
		this.hasReflection = false;
		this.hasGlow = false;
		this.hasSoftEdges = false;
		this.hidden = false;
		// Each builder starts with its own ShapeGeometry, and buildShape hands that same object to
		// every shape it builds until setGeometry replaces it.
		this.geometry = new ShapeGeometry();

	}

	public Shape buildShape(PresentationContext context) {
		// createShape runs first so the subclass picks the concrete type; the fields below are
		// then assigned on it rather than passed to its constructor.
		Shape shape = createShape(context, shapeId, name);
		shape.geometry = this.geometry;
		shape.placeholderInfo = this.placeholderInfo;

		shape.locked = this.locked;
		shape.hasShadow = this.hasShadow;
		shape.hasReflection = this.hasReflection;
		shape.hasGlow = this.hasGlow;
		shape.hasSoftEdges = this.hasSoftEdges;
		shape.hidden = this.hidden;

		return shape;
	}

	public final ShapeBuilder asPlaceholder() {
		this.hasSoftEdges = true;
		return this;
	}

	public ShapeBuilder setPlaceholderInfo(PlaceholderInfo info) {
		this.placeholderInfo = info;
		return this;
	}

	public final ShapeBuilder setLocked(boolean locked) {
		this.locked = locked;
		return this;
	}

	public final ShapeBuilder setGeometry(ShapeGeometry geometry) {
		this.geometry = geometry;
		return this;
	}

	public final ShapeBuilder setShadow(boolean hasShadow) {
		this.hasShadow = hasShadow;
		return this;
	}

	/**
	 * Sets the same shadow flag as {@link #setShadow(boolean)}.
	 */
	public final ShapeBuilder setShadowEnabled(boolean enabled) {
		hasShadow = enabled;
		return this;
	}

	public final ShapeBuilder setGlow(boolean hasGlow) {
		this.hasGlow = hasGlow;
		return this;
	}
	
	public final ShapeBuilder setHidden(boolean hidden) {
		this.hidden = hidden;
		return this;
	}
	
	protected abstract Shape createShape(PresentationContext context,
			EntryKey shapeId, String name);


}
