/*
 * Lists the categories that hold downloaded articles, each tagged with how many of its articles
 * were downloaded. onAfterViews sets the action bar title, binds an adapter to the empty
 * mCategories list and starts loadDownloadedCategories on a background thread. That method finds
 * downloaded articles, tallies them per parent category and loads those categories. It stores each
 * tally as the category's new count and passes the result to refreshList, which appends it on the
 * UI thread. Tapping a category opens DownloadedListFragment_ for its id on the back stack.
 */
package com.melrevex.android.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melrevex.android.MelreVexApp_;
import com.melrevex.android.R;
import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.adapter.CategoryListAdapter;
import com.melrevex.android.interfaces.ListsHolder;
import com.melrevex.android.model.Article;
import com.melrevex.android.model.Category;
import com.melrevex.android.view.ArabicTextView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@EFragment(R.layout.fr_category_list)
public class DownloadedCategoryListFragment extends SherlockFragment {

	@ViewById(R.id.lv_categories_list)
	protected ListView mCategoriesList;

	/**
	 * The adapter is built on this list, so it is only changed on the UI thread in refreshList,
	 * and click positions index it directly.
	 */
	private List<Category> mCategories;

	private CategoryListAdapter mListAdapter;

	@AfterViews
	protected void onAfterViews() {
		if (!(getActivity() instanceof ListsHolder)) {
			throw new IllegalArgumentException(
					"CategoryListFragment should be added only to the activity implmenting ListsHolder");
		}

		((ArabicTextView) getSherlockActivity().getSupportActionBar()
				.getCustomView().findViewById(android.R.id.title))
				.setArabicText(getString(R.string.downloaded_medias));
		((ArabicTextView) getSherlockActivity().getSupportActionBar()
				.getCustomView().findViewById(android.R.id.summary))
				.setVisibility(View.GONE);

		mCategories = new ArrayList<Category>();

		mListAdapter = new CategoryListAdapter(getActivity(), mCategories, true);

		mCategoriesList.setAdapter(mListAdapter);
		mCategoriesList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();

						DownloadedListFragment_ fragment = new DownloadedListFragment_();

						Bundle bundle = new Bundle();
						bundle.putInt("category_id",
								mCategories.get(position).getCategoryId());

						fragment.setArguments(bundle);

						ft.replace(R.id.vg_main_container, fragment,
								"fragment_tag");
						ft.addToBackStack(null);

						ft.commit();
					}
				});

		((MainActivity_) getActivity())
				.setModeActionBar(1);

		loadDownloadedCategories();

	}

	@Background
	protected void loadDownloadedCategories() {
		try {
			// An article counts as downloaded only when its flag is set and its download date is
			// after the epoch, so rows with a zero date are left out.
			List<Article> topArticles = MelreVexApp_.get().getOrmHelper()
					.getArticleDao().queryBuilder()
					.orderBy("mDownloadDate", true).where()
					.eq("mDownloaded", true).and()
					.gt("mDownloadDate", new Date(0)).query();
			// With no downloads refreshList is never called and the list stays empty.
			if (topArticles.size() == 0) {
				return;
			}

			// Number of downloaded articles per category id
			Map<Integer, Integer> map = new HashMap<Integer, Integer>();
			// One id is added per article, so ids repeat; the IN clause below still returns each
			// matching category once.
			List<Integer> topArticleCategoryIds = new LinkedList<Integer>();
			for (Article topArticle : topArticles) {
				topArticleCategoryIds.add(topArticle.getParentCategory());
				// Tallies articles per category: parent categories 4, 4, 7 give {4=2, 7=1}.
				if (map.containsKey(topArticle.getParentCategory())) {
					int oldValue = map.get(topArticle.getParentCategory());
					map.put(topArticle.getParentCategory(), oldValue + 1);
				} else {
					map.put(topArticle.getParentCategory(), 1);
				}
			}

			QueryBuilder<Category, Integer> categoryBuilder = MelreVexApp_
					.get().getOrmHelper().getCategoryDao().queryBuilder();

			List<Category> categories = categoryBuilder.where()
					.in("mCategoryId", topArticleCategoryIds).query();

			for (Category cat : categories) {
				// Every category returned by the IN query came from some article's parent id, so
				// its key is present in the map.
				cat.setNewCount(map.get(cat.getCategoryId()));
			}

			refreshList(categories);

		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	@UiThread
	protected void refreshList(List<Category> categories) {
		// Appends rather than replaces; the list starts empty in onAfterViews, which triggers the
		// single load.
		mCategories.addAll(categories);
		mListAdapter.notifyDataSetChanged();
	}

}
