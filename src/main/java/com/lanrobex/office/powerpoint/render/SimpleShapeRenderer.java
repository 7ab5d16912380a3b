/*
 * SimpleShapeRenderer adds no behaviour of its own; its final draw only calls the ShapeRenderer
 * draw, and its constructor passes every argument unchanged to that parent.
 */
package com.lanrobex.office.powerpoint.render;

import android.graphics.Canvas;

import com.lanrobex.office.powerpoint.shapes.EmptyShape;
import com.lanrobex.office.powerpoint.model.styles.ShapeStyle;
import com.lanrobex.office.powerpoint.render.graphics.GraphicsContext;

public final class SimpleShapeRenderer extends ShapeRenderer {
	public SimpleShapeRenderer(final GraphicsContext graphicsContext, ShapeStyle defaultStyle,
			EmptyShape shape, ShapeParent boundsRect) {
		super(graphicsContext, defaultStyle, shape, boundsRect);
	}

	@Override
	public final void draw(Canvas canvas) {
		super.draw(canvas);
	}
}
