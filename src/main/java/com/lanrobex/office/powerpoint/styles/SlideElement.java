package com.lanrobex.office.powerpoint.styles;

import com.lanrobex.office.powerpoint.model.styles.ShapeStyle;
import com.lanrobex.office.powerpoint.shapes.GroupShapeBase;
import com.lanrobex.office.powerpoint.shapes.ShapeFillRef;
import com.lanrobex.office.powerpoint.store.EntryKey;

/**
 * A master, layout or slide: its key, its tree of shapes and its background (null when it takes
 * the one beneath).
 */
public abstract class SlideElement implements ShapeStyle {
	private final EntryKey key;
	private final GroupShapeBase shapeTree;
	private final ShapeFillRef background;

	protected SlideElement(EntryKey key, GroupShapeBase shapeTree, ShapeFillRef background) {
		this.key = key;
		this.shapeTree = shapeTree;
		this.background = background;
	}

	public final EntryKey getKey() {
		return key;
	}

	public final GroupShapeBase getShapeTree() {
		return shapeTree;
	}

	public final ShapeFillRef getBackground() {
		return background;
	}
}
