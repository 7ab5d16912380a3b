/*
 * Renders one shape, turning master units into pixels through the graphics context. draw finds the
 * pixel bounds, paints a solid fill and then an outline, and lays out the text on top. Position,
 * font size, text color and alignment each walk up the chain of renderers given by setParent until
 * one is set, then fall back to fixed defaults. A group builds a renderer for each child through
 * the factory on every draw.
 */
package com.lanrobex.office.powerpoint.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.lanrobex.office.powerpoint.model.ColorScheme;
import com.lanrobex.office.powerpoint.model.ThemeColorSlot;
import com.lanrobex.office.powerpoint.model.styles.ShapeStyle;
import com.lanrobex.office.powerpoint.properties.ColorValue;
import com.lanrobex.office.powerpoint.properties.FillProperties;
import com.lanrobex.office.powerpoint.properties.PropertyValue;
import com.lanrobex.office.powerpoint.properties.ShapeGeometry;
import com.lanrobex.office.powerpoint.properties.SolidFill;
import com.lanrobex.office.powerpoint.render.graphics.GraphicsContext;
import com.lanrobex.office.powerpoint.shapes.GroupShapeBase;
import com.lanrobex.office.powerpoint.shapes.Shape;
import com.lanrobex.office.powerpoint.shapes.StyledShape;
import com.lanrobex.office.powerpoint.shapes.TextShape;
import com.lanrobex.office.powerpoint.styles.ShapeFactory;

import java.util.Iterator;

/**
 * Draws one shape of a sheet: its fill and outline, then its text. A placeholder takes its
 * position and text attributes, where it sets none, from the renderer of the placeholder it
 * inherits from (set with setParent); a group draws its children.
 */
public class ShapeRenderer {
	private static final float DEFAULT_FONT_SIZE = 18f;

	private final GraphicsContext graphicsContext;
	private final ShapeStyle style;
	private final Shape shape;
	private final ShapeParent drawingParent;
	/**
	 * The renderer of the placeholder this shape inherits from; null ends the inheritance chain.
	 */
	private ShapeRenderer parent;

	public ShapeRenderer(GraphicsContext graphicsContext, ShapeStyle style, Shape shape, ShapeParent drawingParent) {
		this.graphicsContext = graphicsContext;
		this.style = style;
		this.shape = shape;
		this.drawingParent = drawingParent;
	}

	public final void setParent(ShapeRenderer parent) {
		this.parent = parent;
	}

	protected final GraphicsContext getGraphicsContext() {
		return graphicsContext;
	}

	protected final ColorScheme getColorScheme() {
		ShapeFactory theme = style != null ? style.getTheme() : null;
		return theme != null ? theme.getColorScheme() : null;
	}

	/**
	 * Nothing is kept between draws, so a zoom change needs no work here.
	 */
	void reset() {
	}

	private ShapeGeometry geometry() {
		ShapeGeometry geometry = shape != null ? shape.getGeometry() : null;
		// A missing or empty geometry defers to the parent, recursively, so a placeholder without
		// a position takes the one it inherits.
		if ((geometry == null || geometry.isEmpty()) && parent != null) {
			return parent.geometry();
		}
		return geometry;
	}

	/**
	 * The shape's bounds in pixels; null when neither it nor its parent has a position.
	 */
	protected final RectF getBounds() {
		ShapeGeometry geometry = geometry();
		if (geometry == null || geometry.isEmpty()) {
			return null;
		}
		// Each edge is converted separately: a left of 576 master units is 96 px at zoom 1.
		float left = graphicsContext.toPixels(geometry.getLeft());
		float top = graphicsContext.toPixels(geometry.getTop());
		return new RectF(left, top, left + graphicsContext.toPixels(geometry.getWidth()),
				top + graphicsContext.toPixels(geometry.getHeight()));
	}

	private TextShape textShape() {
		return shape instanceof TextShape ? (TextShape) shape : null;
	}

	private float fontSize() {
		TextShape text = textShape();
		// A size of 0 or less counts as unset and passes to the parent; the chain ends at 18
		// points.
		if (text != null && text.getFontSize() > 0) {
			return text.getFontSize();
		}
		return parent != null ? parent.fontSize() : DEFAULT_FONT_SIZE;
	}

	private ColorValue textColor() {
		TextShape text = textShape();
		if (text != null && text.getTextColor() != null) {
			return text.getTextColor();
		}
		// The default is the scheme slot Dark1, resolved later against this sheet's color scheme.
		return parent != null ? parent.textColor() : ColorValue.scheme(ThemeColorSlot.Dark1);
	}

	private int alignment() {
		TextShape text = textShape();
		if (text != null && text.getAlignment() != null) {
			return text.getAlignment();
		}
		return parent != null ? parent.alignment() : TextShape.ALIGN_LEFT;
	}

	public void draw(Canvas canvas) {
		if (shape instanceof GroupShapeBase) {
			Iterator<?> children = ((GroupShapeBase) shape).childIterator();
			while (children.hasNext()) {
				canvas.save();
				// Each child gets a fresh renderer with no parent renderer set, so it inherits
				// nothing. Save and restore keep one child's canvas changes from reaching the next
				// child.
				ShapeRendererFactory.create(graphicsContext, style, (Shape) children.next(), drawingParent).draw(canvas);
				canvas.restore();
			}
			return;
		}
		RectF bounds = getBounds();
		if (bounds == null) {
			return;
		}
		// Only a solid fill is painted. The outline is drawn after it, so the stroke lies over the
		// fill, and it is at least 1 px wide.
		if (shape instanceof StyledShape) {
			FillProperties properties = ((StyledShape) shape).getFillProperties();
			if (properties != null) {
				PropertyValue fill = properties.getFill();
				if (fill instanceof SolidFill) {
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setColor(((SolidFill) fill).getColor().resolve(getColorScheme()));
					canvas.drawRect(bounds, paint);
				}
				if (properties.getLineColor() != null) {
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(Math.max(1f, graphicsContext.toPixels(properties.getLineWidth())));
					paint.setColor(properties.getLineColor().resolve(getColorScheme()));
					canvas.drawRect(bounds, paint);
				}
			}
		}
		TextShape text = textShape();
		// Null or empty text skips layout entirely; otherwise the text is drawn last, over the
		// fill and the outline.
		if (text != null && text.getText() != null && text.getText().length() > 0) {
			drawText(canvas, text, bounds);
		}
	}

	/**
	 * Text size is points times 8 master units, so 18 pt is 144 master units, or 24 px at zoom 1,
	 * and never under 1 px.
	 */
	private void drawText(Canvas canvas, TextShape text, RectF bounds) {
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		// A point is 8 master units.
		paint.setTextSize(Math.max(1f, graphicsContext.toPixels(fontSize() * 8f)));
		paint.setColor(textColor().resolve(getColorScheme()));
		paint.setFakeBoldText(text.isBold());
		// 57.6 master units is a tenth of an inch, 9.6 px at zoom 1, taken from each side. A 200
		// px wide shape leaves 180.8 px for the text.
		float inset = graphicsContext.toPixels(57.6f);
		int width = (int) Math.max(1f, bounds.width() - 2 * inset);
		// Right alignment maps to ALIGN_OPPOSITE, the right edge for left-to-right text; any other
		// unknown value lays out as normal.
		int alignment = alignment();
		Layout.Alignment layoutAlignment = alignment == TextShape.ALIGN_CENTER ? Layout.Alignment.ALIGN_CENTER
				: alignment == TextShape.ALIGN_RIGHT ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
		StaticLayout layout = new StaticLayout(text.getText(), paint, width, layoutAlignment, 1f, 0f, false);
		canvas.save();
		// The clip cuts off text that overflows the shape, and the translate moves the layout's
		// origin inside the inset. restore undoes both before later drawing.
		canvas.clipRect(bounds);
		canvas.translate(bounds.left + inset, bounds.top + inset);
		layout.draw(canvas);
		canvas.restore();
	}
}
