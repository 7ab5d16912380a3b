package com.lanrobex.office.powerpoint.styles;

import com.lanrobex.office.powerpoint.shapes.GroupShapeBase;
import com.lanrobex.office.powerpoint.shapes.ShapeFillRef;
import com.lanrobex.office.powerpoint.store.EntryKey;

/**
 * A layout (made on a master) or a slide (made on a layout). Its master's shapes show unless
 * showMasterShapes is false.
 */
public final class Slide extends SlideElement {
	private final Slide layout;
	private final SlideMaster master;
	private final boolean showMasterShapes;

	private Slide(EntryKey key, GroupShapeBase shapeTree, ShapeFillRef background, Slide layout,
			SlideMaster master, boolean showMasterShapes) {
		super(key, shapeTree, background);
		this.layout = layout;
		this.master = master;
		this.showMasterShapes = showMasterShapes;
	}

	public static Slide layout(EntryKey key, GroupShapeBase shapeTree, ShapeFillRef background,
			SlideMaster master, boolean showMasterShapes) {
		return new Slide(key, shapeTree, background, null, master, showMasterShapes);
	}

	public static Slide slide(EntryKey key, GroupShapeBase shapeTree, ShapeFillRef background,
			Slide layout, boolean showMasterShapes) {
		return new Slide(key, shapeTree, background, layout, layout.getMaster(), showMasterShapes);
	}

	/**
	 * The layout of a slide; null for a layout.
	 */
	public final Slide getLayout() {
		return layout;
	}

	public final SlideMaster getMaster() {
		return master;
	}

	public final boolean isShowMasterShapes() {
		return showMasterShapes;
	}

	@Override
	public final ShapeFactory getTheme() {
		return master.getTheme();
	}
}
