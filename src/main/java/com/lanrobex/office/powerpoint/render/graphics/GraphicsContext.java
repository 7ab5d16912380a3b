package com.lanrobex.office.powerpoint.render.graphics;

import com.lanrobex.office.powerpoint.BitmapLoader;
import com.lanrobex.office.powerpoint.render.PageView;

/**
 * The drawing state of one page view: its zoom and the cache of decoded pictures. Master units
 * (576 an inch) are drawn at 96 pixels an inch at zoom 1.
 */
public final class GraphicsContext {
	private final PageView view;
	private final BitmapLoader bitmapCache = new BitmapLoader();
	private double zoom = 1.0;

	public GraphicsContext(PageView view) {
		this.view = view;
	}

	public final BitmapLoader getBitmapCache() {
		return bitmapCache;
	}

	public final void setZoom(double zoom) {
		this.zoom = zoom;
	}

	public final double getZoom() {
		return zoom;
	}

	public final float toPixels(float masterUnits) {
		return (float) (masterUnits * zoom / 6.0);
	}
}
