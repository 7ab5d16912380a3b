/*
 * Builds connector shapes: setStart and setEnd each wrap a shape key and site into a
 * ConnectionSite, and createShape supplies the ConnectorShape that the inherited buildCopy chain
 * fills with base and styled properties. buildConnector then copies both ends onto it. An end that
 * was never set stays null on the result.
 */
package com.lanrobex.office.powerpoint.shapes;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.store.EntryKey;

public final class ConnectorBuilder extends
		StyledShapeBuilder {
	private ConnectionSite start;
	private ConnectionSite end;

	/**
	 * Always throws IllegalStateException; it never returns a builder.
	 */
	public static ConnectorBuilder createPlaceholder() {
		throw new IllegalStateException("ConnetionShape is a placeholder?");
	}

	public ConnectorBuilder(EntryKey shapeId, String name) {
		super(shapeId, name);

	}

	public ConnectorBuilder setStart(EntryKey shape, int site) {
		this.start = new ConnectionSite(shape, site);
		return this;
	}

	public ConnectorBuilder setEnd(EntryKey shape, int site) {
		this.end = new ConnectionSite(shape, site);
		return this;
	}

	@Override
	protected Shape createShape(PresentationContext context, EntryKey shapeId,
			String name) {
		return new ConnectorShape(context, shapeId, name);
	}

	public ConnectorShape buildConnector(PresentationContext context) {
		// The cast holds because createShape here always returns a ConnectorShape.
		ConnectorShape shape = (ConnectorShape) super.buildCopy(context);
		shape.endPoint = end;
		shape.startPoint = start;
		return shape;
	}

}
