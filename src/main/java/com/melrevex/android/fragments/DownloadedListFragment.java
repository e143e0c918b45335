/*
 * Pages through the downloaded articles of one category, highest article id first, ten rows at a
 * time. onAfterViews checks the host and category_id, clears the article list, binds the adapter
 * and both listeners, and requests the first page. loadArticlesFromDB runs on a background thread
 * and uses the id of the last loaded article as its cursor. articlesLoaded appends each page on
 * the UI thread. Scrolling to the end requests the next page until a short page marks the category
 * as fully loaded. Tapping an article opens ArticleDetailsFragment_ with the article's href.
 */
package com.melrevex.android.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melrevex.android.MelreVexApp_;
import com.melrevex.android.R;
import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.adapter.DownloadedListAdapter;
import com.melrevex.android.interfaces.ListsHolder;
import com.melrevex.android.model.Article;
import com.melrevex.android.view.ArabicTextView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@EFragment(R.layout.fr_downloaded_list)
public class DownloadedListFragment extends SherlockFragment {

	public static final String BUNDLE_CATEGORY_ID = "category_id";

	@FragmentArg(BUNDLE_CATEGORY_ID)
	protected int mCategoryId = -1;

	@ViewById(R.id.lv_articles_list)
	protected ListView mArticlesList;

	private DownloadedListAdapter mListAdapter;

	/**
	 * Set once a page returns fewer than RECORDS_PER_PAGE rows; it stops both the scroll trigger
	 * and any further query.
	 */
	private boolean mCompletelyLoaded = false;

	private static final long RECORDS_PER_PAGE = 10;
	/**
	 * Static, so one list is shared by every instance of this fragment; onAfterViews clears it and
	 * the adapter is built on it.
	 */
	private static final List<Article> mArticles = new ArrayList<Article>();

	@AfterViews
	protected void onAfterViews() {
		if (!(getActivity() instanceof ListsHolder)) {
			throw new IllegalArgumentException(
					"DownloadedListFragment should be added only to the activity implmenting ListsHolder");
		}

		if (mCategoryId < 0) {
			throw new IllegalArgumentException(
					"DownloadedListFragment should be called with category_id in arguments");
		}

		((ArabicTextView) getSherlockActivity().getSupportActionBar()
				.getCustomView().findViewById(android.R.id.title))
				.setArabicText(getString(R.string.downloaded_medias));
		((ArabicTextView) getSherlockActivity().getSupportActionBar()
				.getCustomView().findViewById(android.R.id.summary))
				.setVisibility(View.GONE);

		// Clearing the list and the flag restarts paging from the highest id for this category.
		mArticles.clear();
		mCompletelyLoaded = false;
		mListAdapter = new DownloadedListAdapter(getActivity(), mArticles);
		mArticlesList.setAdapter(mListAdapter);
		mArticlesList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();

						ArticleDetailsFragment_ fragment = new ArticleDetailsFragment_();

						Bundle bundle = new Bundle();
						// The href is sent under the article_index key.
						bundle.putString("article_index",
								mListAdapter.getItem(position)
										.getHref());
						fragment.setArguments(bundle);

						ft.replace(R.id.vg_main_container, fragment,
								"fragment_tag");
						ft.addToBackStack(null);

						ft.commit();
					}
				});

		// Load the next page once the list is scrolled to its end
		mArticlesList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires when scrolling stops with the last row on screen; with 10 rows getCount()
				// - 1 is 9, so a visible position 9 loads the next page.
				if (scrollState == SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() >= view.getCount() - 1
						&& !mCompletelyLoaded) {
					loadArticlesFromDB();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		((MainActivity_) getActivity())
				.setModeActionBar(1);

		loadArticlesFromDB();

	}

	@Background
	protected void loadArticlesFromDB() {
		if (!mCompletelyLoaded) {
			try {
				// MAX_VALUE as the cursor makes the first page start from the highest id.
				int i = Integer.MAX_VALUE;

				if (mArticles.size() > 0) {
					// Rows arrive in descending id order, so the last one holds the smallest id
					// loaded so far, and the next page takes only ids strictly below it.
					i = mArticles.get(mArticles.size() - 1).getArticleId();
				}

				QueryBuilder<Article, Integer> builder = MelreVexApp_.get()
						.getOrmHelper().getArticleDao().queryBuilder();
				// Ten rows per page, highest id first, limited to this category's articles that
				// are flagged downloaded and dated after the epoch.
				builder.limit(RECORDS_PER_PAGE)
						.orderBy("article_id", false).where()
						.lt("article_id", i).and().like("parent_category", mCategoryId).and()
						.eq("mDownloaded", true).and().gt("mDownloadDate", new Date(0));

				List<Article> moreArticles = builder.query();

				// A page of 7 rows is the last one; a full page of 10 leaves paging open, so a
				// count that is an exact multiple of 10 ends with one more query that returns no
				// rows.
				if (moreArticles.size() < RECORDS_PER_PAGE) {
					mCompletelyLoaded = true;
				}

				articlesLoaded(moreArticles);
			} catch (SQLException e) {
				// On failure the page is dropped and the flag is left as it was, so the next
				// scroll to the end tries again.
				Log.e("ALH", e.getMessage());
			}
		}
	}

	@UiThread
	protected void articlesLoaded(List<Article> moreArticles) {
		mArticles.addAll(moreArticles);
		mListAdapter.notifyDataSetChanged();
	}

}
