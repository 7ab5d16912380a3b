package com.lanrobex.office.powerpoint.render;

import android.graphics.Canvas;

import com.lanrobex.office.powerpoint.model.styles.ShapeStyle;
import com.lanrobex.office.powerpoint.render.graphics.GraphicsContext;
import com.lanrobex.office.powerpoint.shapes.GroupShapeBase;
import com.lanrobex.office.powerpoint.styles.ShapeFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The shapes of one sheet (master, layout or slide) drawn in the order added.
 */
public final class Layer implements ShapeParent {
	private final GraphicsContext graphicsContext;
	private final ShapeStyle style;
	private final GroupShapeBase shapeTree;
	private final List<ShapeRenderer> renderers = new ArrayList<ShapeRenderer>();

	public Layer(GraphicsContext graphicsContext, ShapeStyle style, GroupShapeBase shapeTree) {
		this.graphicsContext = graphicsContext;
		this.style = style;
		this.shapeTree = shapeTree;
	}

	@Override
	public final GraphicsContext getGraphicsContext() {
		return graphicsContext;
	}

	/**
	 * The theme the sheet's colors are resolved with.
	 */
	public final ShapeFactory getColorContext() {
		return style.getTheme();
	}

	public final void add(ShapeRenderer renderer) {
		renderers.add(renderer);
	}

	/**
	 * Drops what the renderers worked out for the old zoom.
	 */
	public final void reset() {
		for (ShapeRenderer renderer : renderers) {
			renderer.reset();
		}
	}

	public final void draw(Canvas canvas) {
		for (ShapeRenderer renderer : renderers) {
			canvas.save();
			renderer.draw(canvas);
			canvas.restore();
		}
	}
}
