/*
 * Base view that keeps its own scroll offsets, clamped to ranges defined by subclasses, and turns
 * drags into scrolls and fast releases into Scroller flings. scrollTo is where the offsets change:
 * scrollBy and the fling animation both go through it, and it clamps them and redraws. The offsets
 * live in scrollX and scrollY rather than the View's built-in scroll position, and are what the
 * scrollbar hooks report.
 */
package com.lanrobex.office.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

public abstract class ScrollableView extends View {

	protected int scrollX;
	protected int scrollY;

	private float lastTouchX;
	private float lastTouchY;
	private Scroller scroller;
	private VelocityTracker velocityTracker;

	public ScrollableView(Context context, AttributeSet attrs) {

		super(context, attrs);
		scroller = new Scroller(context);
	}

	/**
	 * Keeps each offset within 0 to range minus 1; with a range of 500, 620 becomes 499 and -30
	 * becomes 0. A range of 0 or less ends at 0, because the lower bound is checked second.
	 */
	protected final void clampScroll() {

		int scrollRangeX = getScrollRangeX();
		int scrollRangeY = getScrollRangeY();

		// ……………Clamps the scrolling…………..

		if (this.scrollX >= scrollRangeX) {
			this.scrollX = scrollRangeX - 1;
		}
		if (this.scrollX < 0) {
			this.scrollX = 0;
		}
		if (this.scrollY >= scrollRangeY) {
			this.scrollY = scrollRangeY - 1;
		}
		if (this.scrollY < 0) {
			this.scrollY = 0;
		}

	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return this.scrollX;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return this.getScrollRangeX();
	}

	@Override
	public void computeScroll() {

		// While a fling runs, each frame moves to the scroller's current position and posts
		// another redraw.
		if (scroller.computeScrollOffset()) {

			this.scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();

		}

	}

	@Override
	protected int computeVerticalScrollOffset() {
		return this.scrollY;
	}

	@Override
	protected int computeVerticalScrollRange() {
		return this.getScrollRangeY();
	}

	public abstract int getScrollRangeX();

	public abstract int getScrollRangeY();

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The tracker is obtained at the start of each gesture and recycled on ACTION_UP.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		float x;
		float y;
		int deltaX;
		int deltaY;

		int action = event.getAction();
		x = event.getX();
		y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastTouchX = x;
			lastTouchY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Delta is last position minus current, so moving the finger 40 px left raises scrollX
			// by 40; the int cast drops any fraction.
			deltaX = (int) (lastTouchX - x);
			deltaY = (int) (lastTouchY - y);
			lastTouchX = x;
			lastTouchY = y;
			scrollBy(deltaX, deltaY);
			break;
		case MotionEvent.ACTION_UP:
			
			// Velocity is in pixels per second and is negated for the fling. The fling may stop at
			// the full range, which scrollTo then clamps to range minus 1.
			velocityTracker.computeCurrentVelocity(1000);
			int vx = (int) velocityTracker.getXVelocity();
			int vy = (int) velocityTracker.getYVelocity();
			if (Math.abs(vx) > ViewConfiguration.getMinimumFlingVelocity()
					|| Math.abs(vy) > ViewConfiguration
							.getMinimumFlingVelocity()) {
				scroller.fling(this.scrollX, this.scrollY, -vx, -vy, 0,
						getScrollRangeX(), 0, getScrollRangeY());
			
			 invalidate();
			}
			
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}

		// Always returns true, so the view consumes every touch event.
		return true;
	}

	@Override
	public void scrollBy(int dx, int dy) {

		scrollTo(this.scrollX + dx, this.scrollY + dy);

	}

	// Clamps the scrolling, and apply the scrolling.
	@Override
	public void scrollTo(int x, int y) {

		int oldScrollX = this.scrollX;
		int oldScrollY = this.scrollY;

		this.scrollX = x;
		this.scrollY = y;

		clampScroll();

		// Redraws only when clamping leaves an offset different from before.
		if (this.scrollX != oldScrollX || this.scrollY != oldScrollY) {

			Log.i("Lanrobex", "" + this.scrollX + this.scrollY);

			postInvalidate();
		}

	}

}
