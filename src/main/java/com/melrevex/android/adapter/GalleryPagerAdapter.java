/*
 * Turns an array of strings into view pager pages, one GalleryEntryFragment_ per element, with the
 * element passed unchanged as the fragment's "article" argument.
 */
package com.melrevex.android.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melrevex.android.fragments.GalleryEntryFragment_;

/**
 * One GalleryEntryFragment_ per page image entry ("title_|_href").
 */
public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * The caller's array, not copied; its length is the page count.
	 */
	private final String[] mImages;

	public GalleryPagerAdapter(FragmentManager fm, String[] images) {
		super(fm);
		mImages = images;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		args.putString("article", mImages[position]);
		GalleryEntryFragment_ fragment = new GalleryEntryFragment_();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return mImages.length;
	}
}
