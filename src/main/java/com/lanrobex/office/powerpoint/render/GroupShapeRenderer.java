/*
 * GroupShapeRenderer adds no behaviour of its own; its final draw only calls the
 * ConnectorShapeRenderer draw, and its constructor passes every argument unchanged to that parent.
 */
package com.lanrobex.office.powerpoint.render;

import android.graphics.Canvas;

import com.lanrobex.office.powerpoint.shapes.ConnectorShape;
import com.lanrobex.office.powerpoint.model.styles.ShapeStyle;
import com.lanrobex.office.powerpoint.render.graphics.GraphicsContext;

public final class GroupShapeRenderer extends ConnectorShapeRenderer {

	public GroupShapeRenderer(GraphicsContext graphicsContext, ShapeStyle defaultStyle,
			ConnectorShape shape, ShapeParent drawingParent) {
		super(graphicsContext, defaultStyle, shape, drawingParent);
	}

	@Override
	public final void draw(Canvas c) {
		super.draw(c);
	}
}
