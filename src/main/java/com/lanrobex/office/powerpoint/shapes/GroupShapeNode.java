/*
 * Group subtype with no added state, which LenientGroupBuilder creates in place of a plain
 * GroupShapeBase.
 */
package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.store.EntryKey;

public class GroupShapeNode extends GroupShapeBase {
	protected GroupShapeNode(PresentationContext context, EntryKey shapeId,
			String name) {
		super(context, shapeId, name);

	}
}
