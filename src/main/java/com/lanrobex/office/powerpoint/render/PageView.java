/*
 * Shows one PageContent in a scrollable view, drawing it under a translation that follows the
 * scroll position or centers the page. Each scroll range is how far the page exceeds the view on
 * that axis, clamped at zero, and it is recomputed when the size, the content or the zoom changes.
 * setZoom clears the bitmap cache, sets the zoom, resets the content and then recomputes the
 * ranges before redrawing.
 */
package com.lanrobex.office.powerpoint.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.lanrobex.office.powerpoint.render.graphics.GraphicsContext;
import com.lanrobex.office.view.ScrollableView;

public class PageView extends ScrollableView {

	private PageContent content;

	private GraphicsContext graphicsContext = new GraphicsContext(this);
	private Matrix contentMatrix = new Matrix();
	/**
	 * Zero means the page fits on that axis, so onDraw centers the page there instead of scrolling
	 * it.
	 */
	private int scrollRangeX = 0, scrollRangeY = 0;
	private Paint loadingPaint = new Paint();
	private Paint infoPaint = new Paint();

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final int getScrollRangeX() {
		return scrollRangeX;
	}

	@Override
	public final int getScrollRangeY() {
		return scrollRangeY;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (content != null) {
			contentMatrix.reset();
			contentMatrix.postTranslate(getLeft(), getTop());
			int moveX = -scrollX;
			int moveY = -scrollY;
			// Center the page along an axis that cannot be scrolled
			if (scrollRangeX == 0) {
				// Example: a view 1080 pixels wide and a page 800 wide give moveX = 140, leaving
				// equal margins.
				moveX = (getWidth() - content.getWidth()) / 2;
			}
			if (scrollRangeY == 0) {
				moveY = (getHeight() - content.getHeight()) / 2;
			}
			contentMatrix.preTranslate(moveX, moveY);

			canvas.save();
			// The content matrix is pre-concatenated onto the canvas's current matrix, so any
			// transform already on the canvas still applies around the page.
			Matrix canvasMatrix = canvas.getMatrix();
			canvasMatrix.preConcat(contentMatrix);
			canvas.setMatrix(canvasMatrix);

			content.draw(canvas);
			canvas.restore();
		} else {
			canvas.drawText("\u6b63\u5728\u52a0\u8f7d", 100, 100, loadingPaint);
		}
		// Reset on each frame so the right alignment and black color left by the last overlay do
		// not carry into the first one.
		infoPaint.reset();
		infoPaint.setAntiAlias(true);
		infoPaint.setColor(Color.RED);
		infoPaint.setTextSize(22);
		float baseline = (int) infoPaint.getTextSize();
		canvas.drawText("                        ", 0, baseline, infoPaint);
		canvas.drawText("                  ", 0,
				baseline + infoPaint.getTextSize(), infoPaint);
		canvas.drawText("                    ", 0,
				baseline + infoPaint.getTextSize() * 2, infoPaint);

		infoPaint.setTextAlign(Paint.Align.CENTER);
		infoPaint.setColor(Color.RED);
		infoPaint.setAlpha(127);
		infoPaint.setTextSize(26);
		canvas.drawText("               ", getLeft() + getWidth() / 2,
				getTop() + getHeight() / 2, infoPaint);

		infoPaint.setTextAlign(Paint.Align.RIGHT);
		infoPaint.setColor(Color.BLACK);
		infoPaint.setTextSize(22);
		baseline = (int) infoPaint.getTextSize();
		canvas.drawText("                         ", getRight(), getBottom()
				- baseline, infoPaint);
	}

	public GraphicsContext getGraphicsContext() {
		return graphicsContext;
	}

	private void updateScrollLimits() {
		if (content == null) {
			scrollRangeX = scrollRangeY = 0;
		} else {
			// Example: a page 1500 pixels high in a view 1000 high gives scrollRangeY 500, while a
			// page smaller than the view gives a negative value that is clamped to 0.
			scrollRangeX = content.getWidth() - getWidth();
			scrollRangeY = content.getHeight() - getHeight();
			if (scrollRangeX < 0) {
				scrollRangeX = 0;
			}
			if (scrollRangeY < 0) {
				scrollRangeY = 0;
			}
		}
		clampScroll();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateScrollLimits();
	}

	public void setContentView(PageContent content) {
		this.content = content;
		updateScrollLimits();
		invalidate();
	}

	public void setZoom(double zoom) {
		// Cleared first so bitmaps scaled for the old page size are not reused; content.update
		// runs after the new zoom is set.
		graphicsContext.getBitmapCache().clearCache();
		graphicsContext.setZoom(zoom);
		if (content != null) {
			content.update();
		}
		updateScrollLimits();
		invalidate();
	}
}
