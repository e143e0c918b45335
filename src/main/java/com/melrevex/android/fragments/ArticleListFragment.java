/*
 * Lists articles from the local ORMLite tables and extends the list with pages fetched from the
 * server. loadArticles queries on a background thread and hands the rows to articlesLoaded on the
 * UI thread. When a scroll stops at the last row, a GetSectionContentRequest asks for the articles
 * after the last href. addArticlesToDB stores the answer in the background, and moreArticlesLoaded
 * appends it on the UI thread. mIsLoadingMore and mCompletelyLoaded gate these requests, onResume
 * acts on preference flags, and a row click opens ArticleDetailsFragment_.
 */
package com.melrevex.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melrevex.android.MelreVexApp_;
import com.melrevex.android.MelreVexPrefs_;
import com.melrevex.android.R;
import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.adapter.ArticleListAdapter;
import com.melrevex.android.interfaces.GeneralUiHolder;
import com.melrevex.android.interfaces.ListsHolder;
import com.melrevex.android.model.Article;
import com.melrevex.android.model.Category;
import com.melrevex.android.model.Section;
import com.melrevex.android.model.SectionContentResponse;
import com.melrevex.android.request.GetSectionContentRequest;
import com.melrevex.android.view.ArabicTextView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.j256.ormlite.stmt.QueryBuilder;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the articles of a category, or of a section when no "category_id" is given, newest first.
 * Older items are asked from the server when the list is scrolled to its end. The list is loaded
 * once per fragment; coming back from the back stack only acts on the reload flags.
 */
@EFragment(R.layout.fr_article_list)
public class ArticleListFragment extends SherlockFragment {

	@ViewById(R.id.lv_articles_list)
	protected ListView mArticlesList;

	/**
	 * Required: onAfterViews throws when this stays at its default of -1.
	 */
	@FragmentArg("section_id")
	protected int mSectionId = -1;

	/**
	 * -1 when the list belongs to the section itself.
	 */
	@FragmentArg("category_id")
	protected int mCategoryId = -1;

	@Pref
	protected MelreVexPrefs_ mPrefs;

	private Section mSection;

	private Category mCategory;

	/**
	 * The same list object the adapter holds; it is only cleared, appended to or set in place,
	 * never replaced, so the adapter keeps showing it.
	 */
	private final List<Article> mArticles = new ArrayList<Article>();

	/**
	 * Non-null means the articles were loaded already; the field outlives the view when the
	 * fragment comes back from the back stack.
	 */
	private ArticleListAdapter mListAdapter;

	/**
	 * True from sending a page request until its rows are appended or it fails, so a second idle
	 * scroll does not send another.
	 */
	private boolean mIsLoadingMore = false;

	/**
	 * Set once the server returns no more articles; it is never cleared for this fragment
	 * instance.
	 */
	private boolean mCompletelyLoaded = false;

	@AfterViews
	protected void onAfterViews() {
		// Fails fast if the host activity does not implement ListsHolder.
		if (!(getActivity() instanceof ListsHolder)) {
			throw new IllegalArgumentException(
					"ArticleListFragment should be added only to the activity implmenting ListsHolder");
		}

		if (mSectionId < 0) {
			throw new IllegalArgumentException(
					"ArticleListFragment should be called with index of Section in arguments");
		}

		((MainActivity_) getActivity())
				.setModeActionBar(1);

		// First pass: build the adapter and start the load. On a recreated view the rows are
		// already in mArticles, so only the action bar title is restored.
		if (mListAdapter == null) {
			mListAdapter = new ArticleListAdapter(getActivity(), mArticles);
			loadArticles();
		} else {
			showTitle();
		}

		// The ListView is new after each view inflation, so the adapter and both listeners are
		// attached again every time.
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
						// The detail fragment receives the row's href plus this list's section and
						// category ids, so it opens in the same context; for example, category_id
						// is -1 for a section list.
						bundle.putString("article_index",
								mArticles.get(position).getHref());
						bundle.putInt("section_id", mSectionId);
						bundle.putInt("category_id", mCategoryId);
						fragment.setArguments(bundle);

						ft.replace(R.id.vg_main_container, fragment,
								"fragment_tag");
						// On back, this fragment returns with mListAdapter set, so the list is not
						// queried again.
						ft.addToBackStack(null);

						ft.commit();
					}
				});

		mArticlesList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// For example, with 20 rows the last position is 19, and 19 >= 20 - 1 triggers a
				// load once the list comes to rest.
				if (scrollState == SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() >= view.getCount() - 1) {
					loadMoreArticles();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Background
	protected void loadArticles() {
		try {
			// The section is looked up every time; the category is looked up only when a
			// non-negative id was given.
			mSection = MelreVexApp_.get().getOrmHelper().getSectionDao()
					.queryForId(mSectionId);
			if (mCategoryId >= 0) {
				mCategory = MelreVexApp_.get().getOrmHelper().getCategoryDao()
						.queryForId(mCategoryId);
			}

			// If neither is stored, nothing is populated, as in CategoryListFragment.
			if (mSection == null && mCategory == null) {
				return;
			}

			QueryBuilder<Article, Integer> builder = MelreVexApp_.get()
					.getOrmHelper().getArticleDao().queryBuilder();
			// The category filter takes precedence over the section. Both branches sort by
			// article_id descending, so the highest id comes first.
			if (mCategory != null) {
				builder.orderBy("article_id", false).where()
						.eq("parent_category", mCategoryId);
			} else {
				builder.orderBy("article_id", false).where()
						.eq("parent_section", mSectionId);
			}

			articlesLoaded(builder.query());
		} catch (SQLException ex) {
			// On a database error the exception is only printed, and the list keeps its current
			// rows.
			ex.printStackTrace();
		}
	}

	/**
	 * The adapter's list is changed on the UI thread only.
	 */
	@UiThread
	protected void articlesLoaded(List<Article> articles) {
		// Runs here because mSection and mCategory are only filled in by the background load.
		showTitle();
		mArticles.clear();
		mArticles.addAll(articles);
		mListAdapter.notifyDataSetChanged();
	}

	private void showTitle() {
		// Without a stored section or category, the action bar keeps whatever title it had.
		if (mSection == null && mCategory == null) {
			return;
		}
		((ArabicTextView) getSherlockActivity().getSupportActionBar()
				.getCustomView().findViewById(android.R.id.title))
				.setArabicText(mCategory != null ? mCategory.getTitle()
						: mSection.getTitle());
		((ArabicTextView) getSherlockActivity().getSupportActionBar()
				.getCustomView().findViewById(android.R.id.summary))
				.setVisibility(View.GONE);
	}

	/**
	 * Asks for the items older than the last one listed. Offline, the offline label flashes
	 * instead.
	 */
	protected void loadMoreArticles() {
		// An empty list has no last href to page from, and without a section or category there is
		// no href to request.
		if (mCompletelyLoaded || mIsLoadingMore || mArticles.size() == 0
				|| (mSection == null && mCategory == null)) {
			return;
		}

		if (!MelreVexApp_.get().isOnline()) {
			if (getActivity() instanceof GeneralUiHolder) {
				((GeneralUiHolder) getActivity()).highlightOffline();
			}
			return;
		}

		// Set before execute so that scroll events arriving while the request is pending return
		// early.
		mIsLoadingMore = true;
		GetSectionContentRequest request = new GetSectionContentRequest(
				mCategory != null ? mCategory.getHref() : mSection.getHref(),
				mArticles.get(mArticles.size() - 1).getHref());
		MelreVexApp_.get().getSpiceManager()
				.execute(request, mSectionContentListener);
	}

	private final RequestListener<SectionContentResponse> mSectionContentListener = new RequestListener<SectionContentResponse>() {

		@Override
		public void onRequestSuccess(SectionContentResponse result) {
			// An empty answer means there is nothing older: the list stops asking.
			if (result == null || result.getArticles() == null
					|| result.getArticles().size() == 0) {
				mCompletelyLoaded = true;
				mIsLoadingMore = false;
			} else {
				// mIsLoadingMore stays true until moreArticlesLoaded clears it, so no new request
				// starts while rows are being stored.
				addArticlesToDB(result.getArticles());
			}
		}

		@Override
		public void onRequestFailure(SpiceException error) {
			// Cleared before the activity check, so a later scroll can retry even when no dialog
			// is shown.
			mIsLoadingMore = false;

			// Prevents showing a dialog on a detached or finishing activity.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			MelreVexApp_.get().getAlert(getActivity(), "Error", error.getMessage(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	};

	@Background
	protected void addArticlesToDB(List<Article> articles) {
		try {
			for (Article article : articles) {
				MelreVexApp_.get().getOrmHelper().getArticleDao()
						.createOrUpdate(article);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		// Called even after a database error, so the fetched rows are shown whether or not they
		// were saved.
		moreArticlesLoaded(articles);
	}

	@UiThread
	protected void moreArticlesLoaded(List<Article> articles) {
		// Appended after the existing rows, matching the descending order of the first query.
		mArticles.addAll(articles);
		mListAdapter.notifyDataSetChanged();
		mIsLoadingMore = false;
	}

	@Background
	protected void reloadArticle(int articleId) {
		// Reads the single article named by the forceListReloadId preference.
		try {
			Article article = MelreVexApp_.get().getOrmHelper().getArticleDao()
					.queryForId(articleId);
			if (article != null) {
				articleReloaded(article);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Articles are equal by id, so the stored copy takes the listed one's place.
	 */
	@UiThread
	protected void articleReloaded(Article article) {
		// Returns -1 when the article is not in this list, for example when it belongs to another
		// category; in that case nothing changes.
		int index = mArticles.indexOf(article);
		if (index >= 0) {
			mArticles.set(index, article);
			mListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A complete reload also covers the single article, so it clears both flags.
		if (mPrefs.forceCompleteReload().get()) {
			// Both flags are reset before the load starts, so each request triggers a single
			// reload.
			mPrefs.forceCompleteReload().put(false);
			mPrefs.forceListReload().put(false);
			loadArticles();
		} else if (mPrefs.forceListReload().get()) {
			mPrefs.forceListReload().put(false);
			// Only the one article is reread and its row replaced in place.
			reloadArticle(mPrefs.forceListReloadId().get());
		}
	}

}
