/*
 * Group shape holding an ordered list of child shapes, group lock and hide flags, a placeholder
 * value and a style mode, all filled in by GroupShapeBuilder.buildGroup. A group always reports
 * itself as not a placeholder.
 */
package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.model.shapes.types.AutoMode;
import com.lanrobex.office.powerpoint.properties.PropertyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class GroupShapeBase extends Shape {
	protected List children = new ArrayList();
	boolean groupLocked, groupHidden;
	protected PropertyValue placeholder;

	protected AutoMode styleRef;

	@Override
	public final boolean isPlaceholder() {
		return false;
	}

	protected GroupShapeBase(PresentationContext context, EntryKey shapeId,
			String name) {
		super(context, shapeId, name);
	}

	/**
	 * The iterator runs over the group's own list, so its remove, set and add calls change this
	 * group's children.
	 */
	public final ListIterator childIterator() {
		return children.listIterator();
	}
}
