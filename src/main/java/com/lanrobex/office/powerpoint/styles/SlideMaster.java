/*
 * A slide master. The base class holds its key, shape tree and background. This class adds the
 * theme, which getTheme returns.
 */
package com.lanrobex.office.powerpoint.styles;

import com.lanrobex.office.powerpoint.shapes.GroupShapeBase;
import com.lanrobex.office.powerpoint.shapes.ShapeFillRef;
import com.lanrobex.office.powerpoint.store.EntryKey;

/**
 * A slide master and the theme its layouts and slides use.
 */
public final class SlideMaster extends SlideElement {
	private final ShapeFactory theme;

	public SlideMaster(EntryKey key, GroupShapeBase shapeTree, ShapeFillRef background, ShapeFactory theme) {
		super(key, shapeTree, background);
		this.theme = theme;
	}

	/**
	 * SlideElement implements ShapeStyle but does not define getTheme, so every subclass has to
	 * supply it.
	 */
	@Override
	public final ShapeFactory getTheme() {
		return theme;
	}
}
