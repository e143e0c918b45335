/*
 * Shows one top news entry: a title and an image loaded through the activity's gallery image
 * fetcher, where tapping the image opens the article by its href. Everything is wired up in
 * onAfterViews, once the views have been injected.
 */
package com.melrevex.android.fragments;

import android.view.View;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.melrevex.android.MelreVexPrefs_;
import com.melrevex.android.R;
import com.melrevex.android.interfaces.ImageFetcherHolder;
import com.melrevex.android.interfaces.ListsHolder;
import com.melrevex.android.utils.ImageFetcher;
import com.melrevex.android.view.ArabicTextView;
import com.melrevex.android.view.RecyclingImageView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.fr_top_news_entry)
public class TopNewsEntryFragment extends SherlockFragment {

	@Pref
	protected MelreVexPrefs_ mPrefs;
	/**
	 * Also kept in instance state, so the href survives recreation, while the title and image come
	 * only from arguments.
	 */
	@FragmentArg("mHref")
	@InstanceState
	protected String mArticleHref;

	@FragmentArg("article_title")
	protected String mArticleTitle;

	@FragmentArg("image")
	protected String mArticleImage;

	@ViewById(R.id.tv_title)
	protected ArabicTextView mTitle;

	@ViewById(R.id.iv_image)
	protected RecyclingImageView mImage;

	@ViewById(R.id.pb_loading)
	protected ProgressBar mProgress;

	private ImageFetcher mImageFether;

	@AfterViews
	protected void onAfterViews() {
		// Both checks fail fast with IllegalArgumentException before any view is touched.
		if (mArticleHref == null) {
			throw new IllegalArgumentException("Article Href should be provided with fragment arguments");
		}

		if (!(getActivity() instanceof ImageFetcherHolder)) {
			throw new IllegalArgumentException("Activity shuold implement ImageFetherHolder interface");
		}
		mImageFether = ((ImageFetcherHolder) getActivity()).getImageFetcher(
				ImageFetcherHolder.Type.GALLERY, true);

		mProgress.setVisibility(View.VISIBLE);
		mImage.setVisibility(View.VISIBLE);

		// The handler casts the activity to ListsHolder, so the host must implement that interface
		// as well as ImageFetcherHolder.
		mImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ListsHolder) getActivity()).gotoArticle(mArticleHref);
			}
		});
		mImageFether.loadImage(mArticleImage, mImage);
		mTitle.setText(mArticleTitle);
	}
}
