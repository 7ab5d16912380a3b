/*
 * Connector shape carrying its two ConnectionSite ends, which ConnectorBuilder sets directly. It
 * always reports itself as not a placeholder, even when placeholder info is set.
 */
package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.store.EntryKey;

public class ConnectorShape extends StyledShape {
	ConnectionSite startPoint;
	ConnectionSite endPoint;


	protected ConnectorShape(PresentationContext context, EntryKey shapeId, String name) {
		super(context, shapeId, name);
	}

	@Override
	public final boolean isPlaceholder() {
		return false;
	}
}
