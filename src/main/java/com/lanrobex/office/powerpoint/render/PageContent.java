/*
 * Paints one slide page: an optional background fill covering the page rectangle, then three shape
 * layers in a fixed order. The page size is the slide width and height from the record reader,
 * converted to pixels by the foreground layer's graphics context, and is cached in bounds until
 * update runs. setBackground stores the fill and a fallback color that draw reads, and update
 * resets every layer and recomputes bounds. The fill kind is chosen by instanceof: solid, picture,
 * gradient and duotone fills are each drawn within bounds.
 */
package com.lanrobex.office.powerpoint.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;

import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.store.EntryKey;
import com.lanrobex.office.powerpoint.styles.FilePicture;
import com.lanrobex.office.powerpoint.properties.BlipReference;
import com.lanrobex.office.powerpoint.properties.ColorValue;
import com.lanrobex.office.powerpoint.properties.Defaults;
import com.lanrobex.office.powerpoint.properties.DuotoneFill;
import com.lanrobex.office.powerpoint.properties.GradientFill;
import com.lanrobex.office.powerpoint.properties.LinearGradientFill;
import com.lanrobex.office.powerpoint.properties.NoFill;
import com.lanrobex.office.powerpoint.properties.PathGradientFill;
import com.lanrobex.office.powerpoint.properties.PropertyValue;
import com.lanrobex.office.powerpoint.properties.SolidFill;
import com.lanrobex.office.powerpoint.properties.values.ImageRef;
import com.lanrobex.office.powerpoint.properties.values.PathType;
import com.lanrobex.office.resource.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;

public class PageContent {

	private PresentationContext document;
	/**
	 * These receive the master, layout and slide layers from the constructor, in that order, and
	 * draw in that order, so slide shapes paint over layout and master shapes.
	 */
	private Layer backgroundLayer;
	private Layer shapesLayer;
	private Layer foregroundLayer;
	private GradientHelper gradientHelper;
	/**
	 * Created on the first path gradient of rectangle or shape type and reused after that.
	 */
	private Paint fillPaint;
	/**
	 * Shared by the picture, linear, radial and duotone branches; its shader persists between
	 * draws, so each branch sets the shader it needs.
	 */
	private Paint shaderPaint;
	/**
	 * Null until setBackground runs; while it is null, draw paints only the layers.
	 */
	private PropertyValue fill;
	/**
	 * Used when a solid fill asks for the background color, and passed to the gradient shaders.
	 */
	private ColorValue backgroundColor;
	private Rect bounds;

	public PageContent(PresentationContext document, Layer master,
			Layer layout, Layer shapes) {
		this.document = document;
		backgroundLayer = master;
		shapesLayer = layout;
		foregroundLayer = shapes;
		updateBounds();
		shaderPaint = new Paint();
		gradientHelper = new GradientHelper();
	}

	/**
	 * The pixel sizes are truncated to int; for example, a width of 960.7 pixels gives a rectangle
	 * 960 wide that starts at the origin.
	 */
	private void updateBounds() {
		float width = foregroundLayer.getGraphicsContext().toPixels(
				document.getRecordReader().getSlideWidth());
		float height = foregroundLayer.getGraphicsContext().toPixels(
				document.getRecordReader().getSlideHeight());
		bounds = new Rect(0, 0, (int) width, (int) height);
	}

	/**
	 * Recomputed from the slide size on each call rather than read from bounds.
	 */
	public final int getWidth() {
		return (int) foregroundLayer.getGraphicsContext().toPixels(document.getRecordReader().getSlideWidth());
	}

	public final int getHeight() {
		return (int) foregroundLayer.getGraphicsContext().toPixels(document.getRecordReader().getSlideHeight());
	}

	public final void setBackground(PropertyValue fill, ColorValue color) {
		this.fill = fill;
		backgroundColor = color;
	}

	/**
	 * The layers are reset before bounds are recomputed; PageView calls this after a zoom change.
	 */
	public final void update() {
		backgroundLayer.reset();
		shapesLayer.reset();
		foregroundLayer.reset();
		updateBounds();
	}

	/**
	 * The whole fill step sits inside one save/restore, so the clip set for a solid fill does not
	 * limit the layers drawn afterwards.
	 */
	protected final void draw(Canvas c) {
		c.save();
		if (fill != null) {
			// These unrounded sizes scale pictures and gradient shaders, while bounds holds the
			// same values truncated.
			float width = foregroundLayer.getGraphicsContext().toPixels(
					document.getRecordReader().getSlideWidth());
			float height = foregroundLayer.getGraphicsContext().toPixels(
					document.getRecordReader().getSlideHeight());
			if (fill instanceof Defaults) {
				// nothing to draw
			} else if (fill instanceof SolidFill) {
				// drawColor fills the whole clip region, so clipping to bounds keeps the color
				// inside the page area.
				c.clipRect(this.bounds);
				ColorValue color = ((SolidFill) fill).getColor();
				// A fill marked with the background color takes its real color from setBackground;
				// a NONE color paints nothing.
				if (color.matches(ColorValue.BACKGROUND)) {
					color = backgroundColor;
					c.drawColor(color.resolve(foregroundLayer.getColorContext().getColorScheme()));
				} else if (color.matches(ColorValue.NONE)) {
				} else {
					c.drawColor(color.resolve(foregroundLayer.getColorContext().getColorScheme()));
				}
			} else if (fill instanceof BlipReference) {
				BlipReference blipFillInfo = (BlipReference) fill;
				EntryKey imageId = blipFillInfo.getImageKey();
				FilePicture picture = document.getPicture(imageId);
				if (picture != null) {
					Bitmap decodedImage;
					// Tiled pictures load at their own size and repeat across the page; other
					// pictures load scaled to the page pixel size and are drawn onto bounds.
					if (blipFillInfo.isTiled()) {
						decodedImage = foregroundLayer.getGraphicsContext().getBitmapCache().loadBitmap(picture, imageId);
					} else {
						decodedImage = foregroundLayer.getGraphicsContext().getBitmapCache()
						.loadScaledBitmap(picture, imageId, (int) width, (int) height);
					}
					if (decodedImage != null) {
						if (blipFillInfo.isTiled()) {
							shaderPaint.setColor(Color.WHITE);
							shaderPaint.setStyle(Paint.Style.FILL);
							shaderPaint.setShader(new BitmapShader(
									decodedImage, Shader.TileMode.REPEAT,
									Shader.TileMode.REPEAT));
							c.drawRect(bounds, shaderPaint);
						} else {
							shaderPaint.setShader(new BitmapShader(
									decodedImage, Shader.TileMode.REPEAT,
									Shader.TileMode.MIRROR));
							c.drawBitmap(decodedImage, bounds, bounds,
									shaderPaint);
						}
					}
				}
			} else if (fill instanceof NoFill) {
			} else if (fill instanceof GradientFill) {
				// Linear and circle gradients fill the page through a single shader, while
				// rectangle and shape path gradients are split into clipped regions.
				if (fill instanceof LinearGradientFill) {
					Shader d = GradientHelper.createLinearShader(
							(LinearGradientFill) fill,
							foregroundLayer.getColorContext().getColorScheme(), height, width,
							backgroundColor);
					shaderPaint.setShader(d);
					c.drawRect(bounds, shaderPaint);
				} else if (fill instanceof PathGradientFill) {
					PathGradientFill gradientFillInfo = (PathGradientFill) fill;
					PathType type = gradientFillInfo.getShade().getType();
					switch (type) {
					case Rectangle:
					case Shape:
						if (fillPaint == null) {
							fillPaint = new Paint();
						}
						gradientHelper.prepare(gradientFillInfo, foregroundLayer
								.getColorContext().getColorScheme(), height, width, backgroundColor);
						// If either array is null or empty, the page gets no fill from this
						// gradient.
						if (gradientHelper.getShaders() == null
								|| gradientHelper.getShaders().length <= 0) {
							break;
						}
						if (gradientHelper.getPaths() == null
								|| gradientHelper.getPaths().length <= 0) {
							break;
						}
						// Draws four regions, each clipped to path i and filled with shader i; the
						// save/restore around each region keeps one clip from narrowing the next.
						for (int i = 0; i < 4; ++i) {
							c.save();
							Path p = gradientHelper.getPath(i);
							c.clipPath(p);
							fillPaint.setShader(gradientHelper.getShader(i));
							c.drawRect(bounds, fillPaint);
							c.restore();
						}
						break;
					case Circle:

						Shader d;
						d = GradientHelper.createRadialShader(gradientFillInfo,
								foregroundLayer.getColorContext().getColorScheme(), height, width,
								backgroundColor);
						shaderPaint.setShader(d);
						c.drawRect(bounds, shaderPaint);
						break;
					default:
						break;
					}
				}
			} else if (fill instanceof DuotoneFill) {
				DuotoneFill blipUltFillInfo = (DuotoneFill) fill;
				ColorValue lightColor = blipUltFillInfo.getLightColor();
				ColorValue darkColor = blipUltFillInfo.getDarkColor();
				ImageRef src = blipUltFillInfo.getImage();
				// Builds a color matrix from the resolved dark and light colors; it is applied as
				// a color filter when the picture is drawn.
				float[] transform = GradientHelper.createDuotoneMatrix(
						darkColor.resolve(foregroundLayer.getColorContext().getColorScheme()),
						lightColor.resolve(foregroundLayer.getColorContext().getColorScheme()));
				// The image comes from a resource path, not from the presentation's picture store,
				// and the finally block closes the stream whether or not decoding succeeds.
				InputStream resourceStream = ResourceLoader
						.openResource(src.getPath());
				Bitmap decodedImage;
				try {
					decodedImage = BitmapFactory
							.decodeStream(resourceStream);
				} finally {
					if (resourceStream != null) {
						try {
							resourceStream.close();
						} catch (IOException e) {
							// ignored; the decoded image is already held
						}
					}
				}
				if (decodedImage != null) {
					ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(
							transform);
					shaderPaint.setColorFilter(colorFilter);
					shaderPaint.setShader(new BitmapShader(decodedImage,
							Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
					c.drawRect(bounds, shaderPaint);
					// Clearing the filter keeps it from tinting later draws that share
					// shaderPaint.
					shaderPaint.setColorFilter(null);
				}
			}
		}
		c.restore();
		// Each layer draws between its own save and restore, so transforms or clips it sets do not
		// reach the next layer.
		c.save();
		backgroundLayer.draw(c);
		c.restore();
		c.save();
		shapesLayer.draw(c);
		c.restore();
		c.save();
		foregroundLayer.draw(c);
		c.restore();
	}
}
