package com.melrevex.android.adapter;

import java.util.List;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melrevex.android.fragments.TopNewsEntryFragment_;
import com.melrevex.android.model.Article;

/**
 * One TopNewsEntryFragment_ per featured article. The list is the holder's own, so after
 * notifyDataSetChanged the pages follow its current content.
 */
public class TopNewsPagerAdapter extends FragmentStatePagerAdapter {

	private final List<Article> mArticles;

	public TopNewsPagerAdapter(FragmentManager fm, List<Article> articles) {
		super(fm);
		mArticles = articles;
	}

	@Override
	public Fragment getItem(int position) {
		Article article = mArticles.get(position);
		Bundle args = new Bundle();
		args.putString("mHref", article.getHref());
		args.putString("article_title", article.getTitle());
		args.putString("image", article.getImage());
		TopNewsEntryFragment_ fragment = new TopNewsEntryFragment_();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return mArticles.size();
	}

	// Every page is rebuilt on a change, as the articles at each position may have changed.
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
