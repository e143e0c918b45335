/*
 * Shows the categories of one section, chosen by the section_id fragment argument, as a list.
 * onAfterViews checks the host and the argument. loadSection then reads the section and its
 * categories on a background thread and hands them to populateSection on the UI thread, which sets
 * the action bar title and wires the list. Tapping a category swaps the main container for an
 * article list of that section and category, kept on the back stack. onResume reloads only when
 * the forceCategoriesReload preference is set.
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
import com.melrevex.android.MelreVexPrefs_;
import com.melrevex.android.R;
import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.adapter.CategoryListAdapter;
import com.melrevex.android.interfaces.ListsHolder;
import com.melrevex.android.model.Category;
import com.melrevex.android.model.Section;
import com.melrevex.android.view.ArabicTextView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;

@EFragment(R.layout.fr_category_list)
public class CategoryListFragment extends SherlockFragment {

	@ViewById(R.id.lv_categories_list)
	protected ListView mCategoriesList;

	@FragmentArg("section_id")
	protected int mSectionId = -1;

	/**
	 * Written by loadSection on a background thread and read by populateSection and the click
	 * listener on the UI thread; null until a query finds the section.
	 */
	private Section mSection;

	private CategoryListAdapter mListAdapter;

	@Pref
	protected MelreVexPrefs_ mPrefs;

	@AfterViews
	protected void onAfterViews() {
		// Fails fast outside a ListsHolder activity; the cast to MainActivity_ below further
		// assumes that exact host.
		if (!(getActivity() instanceof ListsHolder)) {
			throw new IllegalArgumentException(
					"CategoryListFragment should be added only to the activity implmenting ListsHolder");
		}

		if (mSectionId < 0) {
			throw new IllegalArgumentException(
					"CategoryListFragment should be called with index of Section in arguments");
		}

		((MainActivity_) getActivity())
				.setModeActionBar(1);

		loadSection();
	}

	@Background
	protected void loadSection() {
		try {
			QueryBuilder<Section, Integer> queryBuilder = MelreVexApp_
					.get().getOrmHelper().getSectionDao().queryBuilder();

			// queryForFirst returns null when no row has this id, and then nothing is shown.
			queryBuilder.where().eq("mSectionId", mSectionId);

			mSection = queryBuilder.queryForFirst();

			if (mSection != null) {

				QueryBuilder<Category, Integer> query2Builder = MelreVexApp_
						.get().getOrmHelper().getCategoryDao().queryBuilder();

				// false makes the order descending, so the most recently updated categories come
				// first.
				query2Builder.orderBy("mLastUpdated", false).where()
						.eq("parent_section", mSectionId);

				mSection.setCategories(query2Builder.query());

				// Guarantees a non-null list so the adapter and the click listener can index into
				// it.
				if (mSection.getCategories() == null) {
					mSection.setCategories(new ArrayList<Category>());
				}

				populateSection();
			}
		} catch (SQLException ex) {
			// A failed query is only logged; the list stays empty and the title unchanged.
			ex.printStackTrace();
		}
	}

	@UiThread
	protected void populateSection() {
		((ArabicTextView) getSherlockActivity().getSupportActionBar()
				.getCustomView().findViewById(android.R.id.title))
				.setArabicText(mSection.getTitle());
		((ArabicTextView) getSherlockActivity().getSupportActionBar()
				.getCustomView().findViewById(android.R.id.summary))
				.setVisibility(View.GONE);

		// The adapter is built on the section's category list, so a list position is also an index
		// into mSection.getCategories().
		mListAdapter = new CategoryListAdapter(getActivity(),
				mSection.getCategories(), false);
		mCategoriesList.setAdapter(mListAdapter);
		mCategoriesList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();

						ArticleListFragment_ fragment = new ArticleListFragment_();

						Bundle bundle = new Bundle();
						// The article list receives both ids: this section and the tapped
						// category, looked up by the same position the adapter shows.
						bundle.putInt("section_id",
								mSectionId);
						bundle.putInt(
								"category_id",
								mSection.getCategories().get(position)
										.getCategoryId());
						fragment.setArguments(bundle);

						ft.replace(R.id.vg_main_container, fragment,
								"fragment_tag");
						ft.addToBackStack(null);

						ft.commit();
					}
				});

	}

	@Override
	public void onResume() {
		super.onResume();
		if (mPrefs != null && mPrefs.forceCategoriesReload().get()) {
			// The flag is cleared before reloading, so one request triggers one reload.
			mPrefs.forceCategoriesReload().put(false);
			loadSection();
		}
	}

}
