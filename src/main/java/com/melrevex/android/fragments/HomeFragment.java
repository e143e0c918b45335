/*
 * Builds the home screen: a pager of featured articles with a line indicator and a grid of
 * favorite sections, both filled from lists returned by the ListsHolder host. Tapping a favorite
 * runs openFavorite on a background thread. openFavorite reloads that section and its categories
 * from the database, then calls openFragment on the UI thread to show the category list or the
 * article list. mIsProcessing guards that path so repeated taps start one lookup at a time.
 * refreshFeatured and refreshFavorites, from ListsUser, redraw the views after the host's lists
 * change, and onResume calls both and clears two reload preferences.
 */
package com.melrevex.android.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melrevex.android.MelreVexApp_;
import com.melrevex.android.MelreVexPrefs_;
import com.melrevex.android.R;
import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.adapter.FavoritSectionsAdapter;
import com.melrevex.android.adapter.TopNewsPagerAdapter;
import com.melrevex.android.interfaces.ListsHolder;
import com.melrevex.android.interfaces.ListsUser;
import com.melrevex.android.model.Category;
import com.melrevex.android.model.Section;
import com.melrevex.android.view.AlHabibViewPager;
import com.melrevex.android.view.ArabicTextView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.j256.ormlite.stmt.QueryBuilder;
import com.viewpagerindicator.LinePageIndicator;

import java.sql.SQLException;
import java.util.List;

@EFragment(R.layout.fr_home)
public class HomeFragment extends SherlockFragment implements ListsUser {

	@ViewById(R.id.vp_top_news)
	protected AlHabibViewPager mTopNewsPager;

	@ViewById(R.id.vg_pager_group)
	protected ViewGroup mPagerGroup;

	@ViewById(R.id.gv_favorites)
	protected GridView mFavoritesGrid;

	@ViewById(R.id.vp_indicator)
	protected LinePageIndicator mIndicator;

	private TopNewsPagerAdapter mTopNewsAdapter;

	private FavoritSectionsAdapter mFavoritsAdapter;

	/**
	 * True while a tapped favorite is being resolved; the click listener sets it before the
	 * background call and openFavorite clears it on every exit.
	 */
	private boolean mIsProcessing;

	@Pref
	protected MelreVexPrefs_ mPrefs;

	@AfterViews
	protected void onAfterViews() {
		mIsProcessing = false;
		((TextView) getSherlockActivity().getSupportActionBar()
				.getCustomView().findViewById(android.R.id.title))
				.setText(R.string.home_title);
		ArabicTextView v = (ArabicTextView) getSherlockActivity().getSupportActionBar()
				.getCustomView().findViewById(android.R.id.summary);
		v.setVisibility(View.GONE);

		if (!(getActivity() instanceof ListsHolder)) {
			throw new IllegalArgumentException(
					"HomeFragment should be added only to the activity implmenting ListsHolder");
		}

		// With no favorite sections the featured pager group starts hidden; refreshFeatured makes
		// it visible again.
		if (((ListsHolder) getActivity()).getFavoriteSections().size() == 0) {
			mPagerGroup.setVisibility(View.GONE);
		}

		mTopNewsAdapter = new TopNewsPagerAdapter(getChildFragmentManager(),
				((ListsHolder) getActivity()).getFeaturedArticles());
		mTopNewsPager.setAdapter(mTopNewsAdapter);

		mIndicator.setViewPager(mTopNewsPager);

		mFavoritsAdapter = new FavoritSectionsAdapter(getActivity(),
				((ListsHolder) getActivity()).getFavoriteSections());
		mFavoritesGrid.setAdapter(mFavoritsAdapter);
		mFavoritesGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int position, long id) {
						// Taps are ignored while an earlier one is still being resolved.
						if (getActivity() instanceof ListsHolder
								&& !mIsProcessing) {
							mIsProcessing = true;
							openFavorite(position);
						}
					}
				});

		((MainActivity_) getActivity())
				.setModeActionBar(0);

	}

	@Background
	protected void openFavorite(int position) {
		mIsProcessing = true;
		try {

			Bundle bundle = new Bundle();
			boolean hasCategories = false;
			List<Section> favs = ((ListsHolder) getActivity())
					.getFavoriteSections();
			// The section id comes from the host's favorites at the tapped position and is then
			// looked up in the database.
			int sectionId = favs.get(position).getSectionId();

			QueryBuilder<Section, Integer> queryBuilder = MelreVexApp_
					.get().getOrmHelper().getSectionDao().queryBuilder();

			queryBuilder.where().eq("mSectionId", sectionId);
			Section section = queryBuilder.queryForFirst();
			// The bundle gets section_id only when the stored section exists and matches the
			// adapter's item at the same position; otherwise the tap opens nothing.
			if (section != null
					&& section.getSectionId() == mFavoritsAdapter
							.getItem(position).getSectionId()) {
				bundle.putInt("section_id", sectionId);
				QueryBuilder<Category, Integer> query2Builder = MelreVexApp_
						.get().getOrmHelper().getCategoryDao().queryBuilder();
				query2Builder.where().eq("parent_section", sectionId);

				section.setCategories(query2Builder.query());
				// Picks the next screen: the category list when the section has categories, the
				// article list otherwise.
				hasCategories = section.hasCategories();
			}

			if (!bundle.containsKey("section_id")) {
				// Clears the guard before the early return so a later tap can proceed.
				mIsProcessing = false;
				return;
			}

			openFragment(bundle, hasCategories);
		} catch (SQLException ex) {
			// On a query failure nothing opens, and the guard is cleared on the next line.
			ex.printStackTrace();
		}
		mIsProcessing = false;
	}

	@UiThread
	protected void openFragment(Bundle bundle, boolean hasCategories) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (hasCategories) {
			CategoryListFragment_ fragment = new CategoryListFragment_();

			fragment.setArguments(bundle);

			ft.replace(R.id.vg_main_container, fragment,
					"fragment_tag");
		} else {
			ArticleListFragment_ fragment = new ArticleListFragment_();

			fragment.setArguments(bundle);

			ft.replace(R.id.vg_main_container, fragment,
					"fragment_tag");
		}

		// Either way, back navigation returns to the home screen.
		ft.addToBackStack(null);

		ft.commit();
	}

	@Override
	public void refreshFeatured() {
		mPagerGroup.setVisibility(View.VISIBLE);
		mTopNewsAdapter.notifyDataSetChanged();
		mIndicator.notifyDataSetChanged();
		// Shows the last page: with 5 featured articles the pager moves to item 4.
		mTopNewsPager.setCurrentItem(mTopNewsAdapter.getCount() - 1);
	}

	@Override
	public void refreshFavorites() {
		mFavoritsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		refreshFavorites();
		refreshFeatured();
		// Both reload flags are reset each time home resumes, so a reload request made before
		// returning here does not carry over into the next list opened from home.
		mPrefs.forceListReload().put(false);
		mPrefs.forceCategoriesReload().put(false);
		super.onResume();
	}

}
