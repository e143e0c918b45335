package com.melrevex.android.adapter;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melrevex.android.fragments.TopNewsEntryFragment_;
import com.melrevex.android.model.Article;

/**
 * One TopNewsEntryFragment_ per featured article. The holder refills its list in the background,
 * so the pages follow a copy taken on notifyDataSetChanged.
 */
public class TopNewsPagerAdapter extends FragmentStatePagerAdapter {

	private final List<Article> mSource;
	private final List<Article> mArticles = new ArrayList<Article>();

	public TopNewsPagerAdapter(FragmentManager fm, List<Article> articles) {
		super(fm);
		mSource = articles;
		mArticles.addAll(articles);
	}

	@Override
	public void notifyDataSetChanged() {
		mArticles.clear();
		mArticles.addAll(mSource);
		super.notifyDataSetChanged();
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
