/*
 * A ViewPager that starts its own swipe only after the finger has moved further than a threshold
 * in a straight line, and that lets the parent view take gestures that run mostly vertical.
 * onInterceptTouchEvent records the start point and active pointer on ACTION_DOWN. Both it and
 * onTouchEvent then measure against that point through getDragX and getDragY, so the stored start
 * only means something once a down event has passed through interception. While enabled, it asks
 * the parent not to intercept at the start of each touch; when disabled, it lifts that request and
 * never intercepts.
 */
package com.melrevex.android.view;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewParent;

/**
 * A Prototype {@link ViewPager} building on Android compatibility version
 * ViewPager.
 * 
 */
public class AlHabibViewPager extends ViewPager {
	protected static final boolean VERBOSE = false;

	private static final float DEFAULT_MIN_DRAG_FOR_TOUCH_INTERCEPT = 10;

	private static final int INVALID_POINTER = -1;

	protected static final boolean DISALLOW_PARENT_INTERCEPT_ON_TOUCH = true;

	protected static final boolean ALLOW_PARENT_INTERCEPT_ON_DRAG = true;

	/**
	 * Distance in MotionEvent coordinate units that a drag must exceed, not just reach; the
	 * two-argument constructors use 10.
	 */
	protected final float minDragForTouchIntercept;

	/**
	 * Start point of the current touch, x at index 0 and y at index 1, written only on ACTION_DOWN
	 * and read on every move.
	 */
	float[] mTouchStart = new float[2];

	/**
	 * Pointer id taken at ACTION_DOWN, used on moves to check that the pointer is still part of
	 * the event.
	 */
	private int mActivePointerId = INVALID_POINTER;

	/**
	 * Generate a simple view pager with the given min drag for intercept
	 * 
	 * @param context
	 * @param minDragForTouchIntercept
	 */
	public AlHabibViewPager(Context context, float minDragForTouchIntercept) {
		super(context);
		this.minDragForTouchIntercept = minDragForTouchIntercept;
	}

	public AlHabibViewPager(Context context, AttributeSet attrs,
			float minDragForTouchIntercept) {
		super(context, attrs);
		this.minDragForTouchIntercept = minDragForTouchIntercept;
	}

	public AlHabibViewPager(Context context) {
		this(context, DEFAULT_MIN_DRAG_FOR_TOUCH_INTERCEPT);
	}

	public AlHabibViewPager(Context context, AttributeSet attrs) {
		this(context, attrs, DEFAULT_MIN_DRAG_FOR_TOUCH_INTERCEPT);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercept = false;
		if (!isEnabled()) {
			final ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(false);
			}
		} else {

			// Each forwarded action is passed to super so ViewPager keeps its own drag state, but
			// super's answer is discarded and only intercept decides the result.
			switch (MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_DOWN:

				requestFocus();
				mTouchStart[0] = event.getX();
				mTouchStart[1] = event.getY();
				final ViewParent parent = getParent();
				mActivePointerId = event.getPointerId(0);
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(DISALLOW_PARENT_INTERCEPT_ON_TOUCH);
				}
				super.onInterceptTouchEvent(event);

				break;

			case MotionEvent.ACTION_MOVE:

				// Start (100,100) and move to (106,108): differences -6 and -8 give a distance of
				// exactly 10, which does not intercept; at (106,109) the distance is about 10.8,
				// which does.
				final float xDiff = getDragX(mTouchStart, event);
				final float yDiff = getDragY(mTouchStart, event);
				final float interceptDiff = (float) Math.sqrt(xDiff * xDiff
						+ yDiff * yDiff);

				if (interceptDiff > this.minDragForTouchIntercept) {
					intercept = true;
					if (mActivePointerId != INVALID_POINTER) {
						// If we are already on a drag, make sure that we are
						// still in one.
						final int pointerIndex = event
								.findPointerIndex(mActivePointerId);
						// findPointerIndex gives -1 when that pointer has left the event; the move
						// is still intercepted, but super is not told about it.
						if (pointerIndex == -1) {
							Log.w("PrototypeViewPager",
									"Invalid pointerId=" + mActivePointerId
											+ " in onInterceptTouchEvent");
						} else {
							super.onInterceptTouchEvent(event);
						}
					}
				}

				break;

			case MotionEvent.ACTION_UP:
				super.onInterceptTouchEvent(event);
				break;

			// Other actions, including ACTION_CANCEL, are not forwarded to super.
			default:
				// Do nothing.
			}
		}
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = MotionEventCompat.getActionMasked(event);
		// React to the event.
		if (action == MotionEvent.ACTION_MOVE) {

			final float xDiff = getDragX(mTouchStart, event);
			final float yDiff = getDragY(mTouchStart, event);
			final float interceptDiff = (float) Math.sqrt(xDiff * xDiff
					+ yDiff * yDiff);

			// progress is the vertical share of the drag. With differences x=8, y=6 it is 0.6, so
			// the parent may intercept and the current page is reported at zero offset. With x=12,
			// y=5 it is about 0.38, so the parent stays blocked.
			if (interceptDiff > this.minDragForTouchIntercept) {
				final float absYDrag = Math.abs(yDiff);
				final float progress = absYDrag / interceptDiff;
				final ViewParent parent = getParent();
				if (parent != null) {
					if (progress > .5f) {
						parent.requestDisallowInterceptTouchEvent(!ALLOW_PARENT_INTERCEPT_ON_DRAG);
						this.onPageScrolled(this.getCurrentItem(), 0, 0);
					} else {
						parent.requestDisallowInterceptTouchEvent(DISALLOW_PARENT_INTERCEPT_ON_TOUCH);
					}
				}
			}
		}
		boolean touchEvent = false;
		// Any exception from ViewPager's handling is logged, and the event is then reported as not
		// handled.
		try {
			touchEvent = super.onTouchEvent(event);
		} catch (Exception ex) {
			Log.w("AlHabibViewPager",
					"Caught Android issue 10238");
		}
		return touchEvent;
	}

	/**
	 * Positive when the finger has moved left of its start; getDragY is likewise positive when it
	 * has moved up.
	 */
	protected static float getDragX(float[] touchStart, MotionEvent event) {
		return touchStart[0] - event.getX();
	}

	protected static float getDragY(float[] touchStart, MotionEvent event) {
		return touchStart[1] - event.getY();
	}

}
