/*
 * Robolectric tests of the main screen's side menu. openMenu starts InitActivity_, moves on to
 * MainActivity_, waits until the overlay is no longer visible, then taps the right action-bar
 * button to open the menu. start() keeps that activity and its menu list in fields that the
 * helpers share. grid() reads the favourites grid as a string of section ids, and toggle checks
 * that string after each checkbox click. pick() opens an entry, asserts that the menu closed and
 * returns the fragment held under FRAGMENT_TAG.
 */
package com.melrevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.melrevex.android.activities.InitActivity_;
import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.fragments.ArticleDetailsFragment_;
import com.melrevex.android.fragments.ArticleListFragment_;
import com.melrevex.android.fragments.CategoryListFragment_;
import com.melrevex.android.fragments.DownloadedCategoryListFragment_;
import com.melrevex.android.fragments.HomeFragment_;
import com.melrevex.android.fragments.QueueListFragment_;
import com.melrevex.android.model.Section;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuTest extends AppTestBase {

	private MainActivity_ main;
	private ListView menu;

	/**
	 * Static and given the test base, so code outside this class can open the menu with its own
	 * AppTestBase.
	 */
	static MainActivity_ openMenu(AppTestBase t) {
		Robolectric.buildActivity(InitActivity_.class).setup();
		t.settle();
		MainActivity_ main = t.startNext(MainActivity_.class);
		// The lambda reads main, so main must stay effectively final.
		t.waitUntil(() -> main.findViewById(R.id.vg_overlay).getVisibility() != View.VISIBLE);
		t.settle();
		// The right action-bar button opens the menu; the first test asserts the menu is shown
		// right after start().
		tap(t, main, R.id.ib_ab_right);
		return main;
	}

	static void tap(AppTestBase t, MainActivity_ main, int id) {
		main.findViewById(id).performClick();
		t.settle();
	}

	private void start() {
		main = openMenu(this);
		menu = (ListView) main.findViewById(R.id.lv_menu);
	}

	/**
	 * getChildAt counts only the list's attached child views, so row is a position among the shown
	 * rows, not an adapter position.
	 */
	private View box(int row) {
		return menu.getChildAt(row).findViewById(R.id.cb_section_favorited);
	}

	/**
	 * Joins the grid's section ids in adapter order with spaces, e.g. items 0, 0 and 12 give "0 0
	 * 12". trim drops the final space, and an empty grid gives "".
	 */
	private String grid() {
		String ids = "";
		GridView gv = (GridView) main.findViewById(R.id.gv_favorites);
		for (int i = 0; i < gv.getCount(); i++) {
			ids += ((Section) gv.getItemAtPosition(i)).getSectionId() + " ";
		}
		return ids.trim();
	}

	private void toggle(int row, String grid) {
		box(row).performClick();
		settle();
		assertEquals(grid, grid());
	}

	/**
	 * An id of 0 means the list row at position row is clicked; any other id clicks that view. The
	 * menu is opened first if it is hidden.
	 */
	private Fragment pick(Class<?> screen, int row, int id) {
		if (!menu.isShown()) {
			tap(this, main, R.id.ib_ab_right);
		}
		if (id == 0) {
			menu.performItemClick(menu.getChildAt(row), row, 0);
		} else {
			main.findViewById(id).performClick();
		}
		settle();
		assertFalse(menu.isShown());
		Fragment shown = main.getSupportFragmentManager().findFragmentByTag(MainActivity_.FRAGMENT_TAG);
		assertTrue(screen.isInstance(shown));
		return shown;
	}

	// The menu button opens and closes the menu; favorites are saved and shown; each entry opens its screen once.
	@Test
	public void menuTogglesFavoritesAndOpensScreens() throws Exception {
		start();
		assertTrue(menu.isShown());
		tap(this, main, R.id.ib_ab_right);
		assertFalse(menu.isShown());
		tap(this, main, R.id.ib_ab_right);
		assertEquals(3, menu.getCount());
		assertEquals(View.GONE, main.findViewById(R.id.tv_settings).getVisibility());
		Dao<Section, Integer> dao = MelreVexApp_.get().getOrmHelper().getSectionDao();
		// Section 12 sits in row 1. Its row of three is padded on the left with id-0 entries.
		toggle(1, "0 0 12");
		assertTrue(dao.queryForId(12).isFavorite());
		toggle(1, "");
		assertFalse(dao.queryForId(12).isFavorite());
		assertEquals(11, pick(CategoryListFragment_.class, 0, 0).getArguments().getInt("section_id"));
		assertEquals(12, pick(ArticleListFragment_.class, 1, 0).getArguments().getInt("section_id"));
		Bundle about = pick(ArticleDetailsFragment_.class, 2, 0).getArguments();
		assertEquals(Section.ABOUT_SECTION, about.getString("article_index"));
		assertEquals(-1, about.getInt("category_id"));
		FragmentManager fm = main.getSupportFragmentManager();
		// Each entry is picked twice. The second pick must return the same fragment and leave the
		// back stack at the same size.
		int[] ids = { R.id.tv_downloaded_list, R.id.tv_downloaded_queue, R.id.tv_home };
		Class<?>[] screens = { DownloadedCategoryListFragment_.class, QueueListFragment_.class, HomeFragment_.class };
		for (int i = 0; i < 3; i++) {
			Fragment shown = pick(screens[i], 0, ids[i]);
			int stack = fm.getBackStackEntryCount();
			assertSame(shown, pick(screens[i], 0, ids[i]));
			assertEquals(stack, fm.getBackStackEntryCount());
		}
	}

	// Rebound rows keep their checkbox and favorite right (last row without); favorites stay in mirrored rows of three.
	@Test
	public void rowsRebindAndFavoritesStayInMirroredRowsOfThree() throws Exception {
		start();
		toggle(0, "0 0 11");
		// This tap closes the menu that toggle left open.
		tap(this, main, R.id.ib_ab_right);
		for (int i = 1; i < 3; i++) {
			// The rows are added straight through SQL, so the menu's rows must be rebuilt before
			// the new sections show.
			MelreVexApp_.get().getOrmHelper().getSectionDao().executeRaw(
					"INSERT INTO section (mSectionId, mSectionHref) VALUES (?, ?)", "" + i, "s" + i);
		}
		tap(this, main, R.id.ib_ab_left);
		tap(this, main, R.id.ib_ab_right);
		// Sections 1, 2, 11 and 12, plus the last row, which has an invisible checkbox.
		assertEquals(5, menu.getChildCount());
		assertEquals("0 0 11", grid());
		assertFalse(((CheckBox) box(0)).isChecked());
		assertTrue(box(2).isShown() && ((CheckBox) box(2)).isChecked());
		assertEquals(View.INVISIBLE, box(4).getVisibility());
		// The expected strings list favourites in the order they were marked, each row of three
		// reversed and a short row padded with zeros on its left. Marking 11, 1, 12 and then 2
		// gives "12 1 11 0 0 2".
		toggle(0, "0 1 11");
		toggle(3, "12 1 11");
		toggle(1, "12 1 11 0 0 2");
		toggle(2, "2 12 1");
		toggle(0, "0 2 12");
	}
}
