/*
 * Group builder that accepts placeholder children, because its rejectChild returns without
 * throwing, and that builds GroupShapeNode instances.
 */
package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.store.EntryKey;

public final class LenientGroupBuilder extends
		GroupShapeBuilder {
	public LenientGroupBuilder(EntryKey shapeId, String name) {
		super(shapeId, name);
	}

	@Override
	protected void rejectChild() {
		return;
	}

	private static GroupShapeNode createNode(PresentationContext context,
			EntryKey shapeId, String name) {
		return new GroupShapeNode(context, shapeId, name);
	}

	/**
	 * createShape and createGroup both route to the same node factory, so either path yields a
	 * GroupShapeNode.
	 */
	@Override
	protected Shape createShape(PresentationContext context, EntryKey shapeId,
			String name) {
		return createNode(context, shapeId, name);
	}

	@Override
	protected GroupShapeBase createGroup(PresentationContext context,
			EntryKey shapeId, String name) {
		return createNode(context, shapeId, name);
	}
}
