/*
 * Draws a connector as one straight stroke from the top-left to the bottom-right corner of its
 * pixel bounds, using the bounds, graphics context and color scheme of the base renderer.
 */
package com.lanrobex.office.powerpoint.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.lanrobex.office.powerpoint.model.styles.ShapeStyle;
import com.lanrobex.office.powerpoint.properties.ColorValue;
import com.lanrobex.office.powerpoint.render.graphics.GraphicsContext;
import com.lanrobex.office.powerpoint.shapes.ConnectorShape;

/**
 * Draws a connector as a straight line across its bounds, in its line color.
 */
public class ConnectorShapeRenderer extends ShapeRenderer {
	private final ConnectorShape connector;

	public ConnectorShapeRenderer(GraphicsContext graphicsContext, ShapeStyle style, ConnectorShape shape,
			ShapeParent parent) {
		super(graphicsContext, style, shape, parent);
		this.connector = shape;
	}

	@Override
	public void draw(Canvas canvas) {
		RectF bounds = getBounds();
		if (bounds == null) {
			return;
		}
		// The color comes from the connector itself first, then from the line color of its fill
		// properties, and is opaque black when both are null.
		ColorValue color = connector.getLineColor();
		if (color == null && connector.getFillProperties() != null) {
			color = connector.getFillProperties().getLineColor();
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		// toPixels divides by 6, so 6 master units are 1 px at zoom 1 and 2 px at zoom 2; the
		// floor of 1 keeps the line visible when zoomed out.
		paint.setStrokeWidth(Math.max(1f, getGraphicsContext().toPixels(6f)));
		paint.setColor(color != null ? color.resolve(getColorScheme()) : 0xFF000000);
		canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.bottom, paint);
	}
}
