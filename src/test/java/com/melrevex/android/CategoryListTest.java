/*
 * Exercises the category list both through a running main activity and directly through its
 * adapter. The helpers read each visible row as its title plus badge text. They also tap a list
 * row and return the fragment now held under the main activity's fragment tag, so a test can check
 * which screen a tap opened. The first test depends on the seeded database and on the menu that
 * MenuTest opens. The second test builds categories from JSON and calls getView both with and
 * without a recycled row.
 */
package com.melrevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.adapter.CategoryListAdapter;
import com.melrevex.android.fragments.ArticleDetailsFragment_;
import com.melrevex.android.fragments.ArticleListFragment_;
import com.melrevex.android.model.Category;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CategoryListTest extends AppTestBase {

	private MainActivity_ main;

	/**
	 * Renders a row as "title badge"; a badge that is not VISIBLE contributes an empty string, so
	 * a row without a badge ends in a single trailing space.
	 */
	private static String row(View row) {
		TextView badge = (TextView) row.findViewById(R.id.tv_badge);
		return ((TextView) row.findViewById(R.id.tv_category_title)).getText() + " "
				+ (badge.getVisibility() == View.VISIBLE ? badge.getText() : "");
	}

	/**
	 * Joins each child view currently attached to the category list, each followed by "|", so two
	 * rows give "t1 5|t2 |"; adapter items that are not laid out are not read.
	 */
	private String rows() {
		ListView list = (ListView) main.findViewById(R.id.lv_categories_list);
		String rows = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			rows += row(list.getChildAt(i)) + "|";
		}
		return rows;
	}

	/**
	 * The same number is used as child index and adapter position, which only matches while the
	 * list is scrolled to its top; settle() lets the fragment transaction finish before the
	 * lookup.
	 */
	private Fragment tapRow(int id, int row) {
		ListView list = (ListView) main.findViewById(id);
		list.performItemClick(list.getChildAt(row), row, 0);
		settle();
		return main.getSupportFragmentManager().findFragmentByTag(MainActivity_.FRAGMENT_TAG);
	}

	// Newest-updated first with badges; a tap opens the category's articles; reading one lowers its badge.
	@Test
	public void listsCategoriesAndReloadsAfterReading() throws Exception {
		main = MenuTest.openMenu(this);
		Dao<Category, Integer> dao = MelreVexApp_.get().getOrmHelper().getCategoryDao();
		// Category 112 gets the epoch as its update date and zero new items, so it sorts below 111
		// and shows no badge, which fixes the row string expected below.
		Category older = dao.queryForId(112);
		older.setLastUpdatedDate(new Date(0));
		older.setNewItems(0);
		dao.update(older);
		tapRow(R.id.lv_menu, 0);
		assertEquals("المحاضرات", ((TextView) main.getSupportActionBar().getCustomView().findViewById(android.R.id.title)).getText().toString());
		assertEquals("الدروس الصوتية 5|المرئيات |", rows());
		// Tapping the first category must open its article list with section 11 and category 111
		// as arguments.
		Fragment articles = tapRow(R.id.lv_categories_list, 0);
		assertTrue(articles instanceof ArticleListFragment_);
		Bundle args = articles.getArguments();
		assertEquals(11, args.getInt("section_id"));
		assertEquals(111, args.getInt("category_id"));
		assertTrue(tapRow(R.id.lv_articles_list, 2) instanceof ArticleDetailsFragment_);
		// Two taps on ib_ab_left2 lead back to the category list, which reloads; reading the third
		// article dropped the first category's badge from 5 to 4.
		MenuTest.tap(this, main, R.id.ib_ab_left2);
		MenuTest.tap(this, main, R.id.ib_ab_left2);
		assertEquals("الدروس الصوتية 4|المرئيات |", rows());
	}

	// The badge shows a positive count only without hideBadge, which puts the new count in the title's parentheses.
	@Test
	public void badgeOrNewCountInTitle() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Category> categories = new ArrayList<Category>();
		for (String title : new String[] { "دروس (12)", "محاضرات" }) {
			// Only category_title is set from JSON, so every other field keeps its deserialized
			// default, including zero new items.
			categories.add(new ObjectMapper().readValue("{\"category_title\": \"" + title + "\"}", Category.class));
		}
		// newItems (3) feeds the badge, while newCount (2) is the number the count-mode adapter
		// writes inside the title's parentheses.
		categories.get(0).setNewItems(3);
		categories.get(0).setNewCount(2);
		CategoryListAdapter badges = new CategoryListAdapter(activity, categories, false);
		CategoryListAdapter counts = new CategoryListAdapter(activity, categories, true);
		View view = badges.getView(0, null, null);
		// The number in parentheses comes back wrapped in U+200F marks; badge mode keeps the
		// title's own 12 and shows badge 3.
		assertEquals("دروس (\u200F12\u200F) 3", row(view));
		// Row 1 reuses row 0's view, so this checks that a recycled row loses the old badge when
		// newItems is zero.
		assertEquals("محاضرات ", row(badges.getView(1, view, null)));
		// Count mode puts newCount 2 in place of 12 and hides the badge even on a view that last
		// showed one.
		assertEquals("دروس (\u200F2\u200F) ", row(counts.getView(0, badges.getView(0, view, null), null)));
		assertEquals("محاضرات ", row(counts.getView(1, null, null)));
	}
}
