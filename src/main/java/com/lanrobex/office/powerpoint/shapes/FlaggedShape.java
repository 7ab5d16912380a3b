/*
 * Shape base adding a package-private boolean flag, set by FlaggedShapeBuilder.buildFlagged and
 * false until then.
 */
package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.store.EntryKey;

public abstract class FlaggedShape extends Shape {
	boolean flag;

	public FlaggedShape(PresentationContext context, EntryKey shapeId,
			String name) {
		super(context, shapeId, name);
	}
}
