/*
 * Stands in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which is not served here.
 * A small replacement without swiping or animation: attached over the activity's window, toggle shows
 * and hides the menu panel on its side with the shadow beside it. findViewById is View's own (final)
 * one, so it searches the menu and the window content it wraps.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int RIGHT = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_WINDOW = 0;

	private int mMode;
	private int mBehindWidth;
	private int mShadowWidth;
	private final View mShadow;
	private View mMenu;

	public SlidingMenu(Context context) {
		super(context);
		mShadow = new View(context);
		mShadow.setVisibility(GONE);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	/** Only TOUCHMODE_NONE is used: the menu never opens by swiping. */
	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		mShadow.setBackgroundResource(resId);
	}

	public void setBehindWidthRes(int resId) {
		mBehindWidth = getResources().getDimensionPixelSize(resId);
	}

	/** Wraps the window's content (SLIDING_WINDOW, action bar included) and lays itself over it. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		decor.removeView(content);
		addView(content, 0);
		decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu panel, hidden; it takes the touches it covers and, without a background of its own, gets the window's. */
	public void setMenu(int layoutResId) {
		mMenu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		if (mMenu.getBackground() == null) {
			TypedArray a = getContext().getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
			mMenu.setBackgroundResource(a.getResourceId(0, 0));
			a.recycle();
		}
		mMenu.setClickable(true);
		mMenu.setVisibility(GONE);
		addView(mMenu);
		addView(mShadow);
	}

	public void toggle() {
		int visibility = mMenu.getVisibility() == VISIBLE ? GONE : VISIBLE;
		int gravity = mMode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
		LayoutParams shadow = new LayoutParams(mShadowWidth, LayoutParams.MATCH_PARENT, gravity);
		if (mMode == RIGHT) {
			shadow.rightMargin = mBehindWidth;
		} else {
			shadow.leftMargin = mBehindWidth;
		}
		mMenu.setLayoutParams(new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT, gravity));
		mShadow.setLayoutParams(shadow);
		mMenu.setVisibility(visibility);
		mShadow.setVisibility(visibility);
	}
}
