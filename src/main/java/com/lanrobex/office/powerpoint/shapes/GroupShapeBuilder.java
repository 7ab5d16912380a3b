/*
 * Collects group settings and child shapes. buildGroup makes the group through createShape, which
 * defers to the overridable createGroup, then copies the flags, placeholder value, style mode and
 * children onto it. addChild passes placeholder children to rejectChild, which throws here, while
 * a subclass may let them through. Children keep the order they were added in, duplicates
 * included.
 */
package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.model.shapes.types.AutoMode;
import com.lanrobex.office.powerpoint.properties.PropertyValue;

import java.util.ArrayList;
import java.util.List;

public class GroupShapeBuilder extends ShapeBuilder {
	private boolean groupHidden = false;
	private boolean groupLocked = false;
	private List children = new ArrayList();
	private PropertyValue placeholder;

	private AutoMode styleRef;

	/**
	 * Always throws IllegalStateException; no builder is returned.
	 */
	public static GroupShapeBuilder createPlaceholder() {
		throw new IllegalStateException("GroupShape is a placeHolder??");
	}

	public GroupShapeBuilder(EntryKey shapeId, String name) {
		super(shapeId, name);
	}

	public final GroupShapeBuilder setGroupLocked(boolean locked) {
		this.groupLocked = locked;
		return this;
	}

	public final GroupShapeBuilder setGroupHidden(boolean hidden) {
		this.groupHidden = hidden;
		return this;
	}

	public final GroupShapeBuilder setPlaceholder(PropertyValue placeholder) {
		this.placeholder = placeholder;
		return this;
	}

	public final GroupShapeBuilder addChild(Shape child) {
		// A child counts as a placeholder when its placeholder info is set, unless its class
		// overrides isPlaceholder; if rejectChild returns instead of throwing, the child is still
		// added.
		if (child.isPlaceholder()) {
			rejectChild();
		}
		children.add(child);
		return this;
	}

	@Override
	protected Shape createShape(PresentationContext context, EntryKey shapeId,
			String name) {
		return createGroup(context, shapeId, name);
	}

	protected GroupShapeBase createGroup(PresentationContext context,
			EntryKey shapeId, String name) {
		return new GroupShapeBase(context, shapeId, name);
	}

	protected void rejectChild() {
		throw new IllegalStateException();
	}

	public final GroupShapeBase buildGroup(PresentationContext context) {
		GroupShapeBase group = (GroupShapeBase) super.buildShape(context);
		group.groupHidden = groupHidden;
		group.groupLocked = groupLocked;
		// addAll copies the child references into the group's own list, so children added to this
		// builder later do not reach groups already built.
		group.children.addAll(this.children);

		group.placeholder = this.placeholder;
		group.styleRef = this.styleRef;
		return group;
	}

	public final GroupShapeBuilder setStyleRef(AutoMode structure) {
		this.styleRef = structure;
		return this;
	}
}
