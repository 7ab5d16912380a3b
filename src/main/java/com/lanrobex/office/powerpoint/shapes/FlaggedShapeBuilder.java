/*
 * Builder base for flagged shapes: setFlag records a boolean, and buildFlagged runs the shared
 * buildShape and then copies the flag onto the result.
 */
package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.store.EntryKey;

public abstract class FlaggedShapeBuilder extends
		ShapeBuilder {

	private boolean flag = false;

	public FlaggedShapeBuilder(EntryKey shapeId, String name) {
		super(shapeId, name);

	}

	public final FlaggedShapeBuilder setFlag(boolean flag) {
		this.flag = flag;
		return this;
	}

	public FlaggedShape buildFlagged(PresentationContext context) {
		// The subclass's createShape must return a FlaggedShape, or this cast throws
		// ClassCastException.
		FlaggedShape shape = (FlaggedShape) super.buildShape(context);

		shape.flag = this.flag;
		return shape;
	}
}
