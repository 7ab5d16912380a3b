package com.lanrobex.office.powerpoint.render;

import com.lanrobex.office.powerpoint.model.styles.ShapeStyle;
import com.lanrobex.office.powerpoint.render.graphics.GraphicsContext;
import com.lanrobex.office.powerpoint.shapes.ConnectorShape;
import com.lanrobex.office.powerpoint.shapes.EmptyShape;
import com.lanrobex.office.powerpoint.shapes.Shape;

/**
 * Picks the renderer for a shape: connectors draw as lines, empty shapes as nothing of their own,
 * every other shape by the plain renderer.
 */
public final class ShapeRendererFactory {
	private ShapeRendererFactory() {
	}

	public static ShapeRenderer create(GraphicsContext graphicsContext, ShapeStyle style, Shape shape,
			ShapeParent parent) {
		if (shape instanceof ConnectorShape) {
			return new GroupShapeRenderer(graphicsContext, style, (ConnectorShape) shape, parent);
		}
		if (shape instanceof EmptyShape) {
			return new SimpleShapeRenderer(graphicsContext, style, (EmptyShape) shape, parent);
		}
		return new ShapeRenderer(graphicsContext, style, shape, parent);
	}
}
