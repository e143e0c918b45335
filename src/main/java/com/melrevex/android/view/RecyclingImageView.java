package com.melrevex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView of the layouts whose images ImageFetcher loads. The bitmaps stay shared in the
 * fetcher's memory cache and are left to the garbage collector, so none is recycled here.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
