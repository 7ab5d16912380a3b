/*
 * Built by DrawingContainer for each ShapeAtom directly followed by a BindAtom; the constructor
 * only reads the two atoms' instance values.
 */
package com.lanrobex.office.powerpoint.records.misc;

import com.lanrobex.office.powerpoint.format.binary.records.shape.ShapeAtom;

public final class ShapeBinding {
	public ShapeBinding(DrawingContainer container, ShapeAtom shapeAtom,
			BindAtom bindAtom) {
		if (shapeAtom.getInstance() == 0 && bindAtom.getInstance() == 0) {
			return;
		}

		if (1 == shapeAtom.getInstance()) {
			bindAtom.getInstance();
		}
	}
}
