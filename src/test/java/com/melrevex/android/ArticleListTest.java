/*
 * Drives the article list through MainActivity_ the way a user would: it opens the menu, taps rows
 * found by their visible title, clicks badges and flings the ListView. After each step it calls
 * settle(), so that requests, started services and the main looper are done before anything is
 * asserted. It then reads state back from the views and from the OrmLite DAOs; counts() joins an
 * article's new flag and its parents' new-item counters into one string. scrollToEnd reports
 * whether reaching the bottom queued a spice request, which separates a load of older items from
 * no request at all. The last test checks that the fragment throws when its host or its section id
 * is missing.
 */
package com.melrevex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.database.OrmLiteHelper;
import com.melrevex.android.fragments.ArticleDetailsFragment_;
import com.melrevex.android.fragments.ArticleListFragment;
import com.melrevex.android.fragments.ArticleListFragment_;
import com.melrevex.android.model.Article;
import com.melrevex.android.model.Section;
import com.octo.android.robospice.SpiceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

public class ArticleListTest extends AppTestBase {

	/**
	 * Assigned by each test's first step. find, favorite and the menu taps all read it, so it must
	 * be set before any of those helpers runs.
	 */
	private MainActivity_ main;

	// A section's articles: large first row, icons, overlay, badge and counters, tap and back, older items.
	@Test
	public void sectionListFromMenu() throws Exception {
		main = MenuTest.openMenu(this);
		// Favoriting section 12 here is what lets favorite(12) find it among the activity's
		// favorite sections later. Without it, that helper returns -1.
		row(find(R.id.lv_menu), "الفتاوى").findViewById(R.id.cb_section_favorited).performClick();
		tap(find(R.id.lv_menu), "الفتاوى");
		ListView list = find(R.id.lv_articles_list);
		assertEquals("الفتاوى", text(main.getSupportActionBar().getCustomView().findViewById(android.R.id.title)));
		assertEquals(View.GONE, main.getSupportActionBar().getCustomView().findViewById(android.R.id.summary).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ib_ab_left2).getVisibility());
		// The adapter holds five rows at first, newest id first. Scrolling to the end below
		// appends older ones.
		assertEquals("[30308, 30307, 30306, 30305, 30304]", ids(list));
		// Child index equals adapter position here only because the list has not been scrolled
		// yet.
		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals(View.VISIBLE, first.findViewById(R.id.vg_row_first).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.vg_row_other).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.vg_row_first).getVisibility());
		ImageView image = first.findViewById(R.id.iv_first_article_image);
		assertEquals("http://www.melrevex.com/images/articles/30308.jpg", image.getTag());
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.ic_article, icon(second));
		assertEquals(View.VISIBLE, second.findViewById(R.id.vg_overlay).getVisibility());
		assertEquals(app.getString(R.string.new_item), text(second.findViewById(R.id.tv_badge)));

		// The badge click clears the article's new flag. counts gives "false 4": article 30308 is
		// no longer new and section 12's counter drops to 4. The badge text then switches to
		// renew_item.
		first.findViewById(R.id.tv_badge).performClick();
		settle();
		assertEquals("false 4", counts(30308, 12));
		assertEquals(app.getString(R.string.renew_item), text(first.findViewById(R.id.tv_badge)));
		assertEquals(4, favorite(12));

		// Position 1 must match the second child. The opened article is 30307, and its href and
		// section id become the details fragment's arguments.
		list.performItemClick(second, 1, 0);
		settle();
		Fragment details = main.getSupportFragmentManager().findFragmentByTag("fragment_tag");
		assertTrue(details instanceof ArticleDetailsFragment_);
		assertEquals("Article.aspx?ArticleID=30307", details.getArguments().getString("article_index"));
		assertEquals(12, details.getArguments().getInt("section_id"));
		// After going back, the list view is looked up again, and the article just read shows as
		// no longer new. forceListReload is false afterwards.
		MenuTest.tap(this, main, R.id.ib_ab_left2);
		list = find(R.id.lv_articles_list);
		assertFalse(((Article) list.getAdapter().getItem(1)).isNew());
		assertFalse(MelreVexApp_.get().getPrefs().forceListReload().get());

		// The first fling grows the list from five to seven. The row at adapter position 3 is
		// found by subtracting the first visible position, because the list has scrolled by now.
		scrollToEnd(list);
		assertEquals("[30308, 30307, 30306, 30305, 30304, 30303, 30302]", ids(list));
		assertEquals(R.drawable.ic_audio, icon(list.getChildAt(3 - list.getFirstVisiblePosition())));
		// Two more flings reach eight items. The last call must return false: at the end of the
		// data, no further request is queued.
		scrollToEnd(list);
		scrollToEnd(list);
		assertEquals(8, list.getCount());
		assertFalse(scrollToEnd(list));
	}

	// A category's list: first row without image, icons, both ways of the badge with a floored counter, offline, complete reload, failed request.
	@Test
	public void categoryListRules() throws Exception {
		main = MenuTest.openMenu(this);
		// With category 111 at 0, the first badge click below must leave it at 0, not take it
		// below zero.
		sql("UPDATE category SET mNewItems = 0 WHERE mCategoryId = 111");
		sql("UPDATE article SET mImage = NULL WHERE article_id IN (30108, 30104)");
		tap(find(R.id.lv_menu), "المحاضرات");
		tap(find(R.id.lv_categories_list), "الدروس الصوتية");
		ListView list = find(R.id.lv_articles_list);
		assertEquals("الدروس الصوتية", text(main.getSupportActionBar().getCustomView().findViewById(android.R.id.title)));
		assertEquals("[30108, 30107, 30106, 30105, 30104]", ids(list));
		// The first row here does not use the large first-row layout. The row icons come from the
		// article type: audio for 30108, video for 30104.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.vg_row_first).getVisibility());
		assertEquals(R.drawable.ic_audio, icon(list.getChildAt(0)));
		// Position 4 may be below the visible children, so its row is built straight from the
		// adapter.
		assertEquals(R.drawable.ic_video, icon(list.getAdapter().getView(4, null, list)));
		View badge = list.getChildAt(1).findViewById(R.id.tv_badge);
		// The same badge toggles both ways. The first click gives "false 9 0": the article is not
		// new, section 11 drops to 9, and category 111 stays at 0. The second click gives "true 10
		// 1", raising both counters by one.
		badge.performClick();
		settle();
		assertEquals("false 9 0", counts(30107, 11, 111));
		badge.performClick();
		settle();
		assertEquals("true 10 1", counts(30107, 11, 111));

		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		ShadowConnectivityManager cm = shadowOf(manager);
		// With no active network, the fling must not launch any request, and the count stays at
		// five until the network is restored.
		cm.setActiveNetworkInfo(null);
		assertFalse(scrollToEnd(list));
		cm.setActiveNetworkInfo(network);
		assertEquals(5, list.getCount());
		scrollToEnd(list);
		assertEquals(7, list.getCount());

		// Marking 30107 downloaded and then deleting downloads from the queue screen leads to a
		// rebuilt list. forceCompleteReload is false again and row 1 no longer shows its overlay.
		sql("UPDATE article SET mDownloaded = 1 WHERE article_id = 30107");
		MenuTest.tap(this, main, R.id.ib_ab_right);
		MenuTest.tap(this, main, R.id.tv_downloaded_queue);
		MenuTest.tap(this, main, R.id.bt_delete_downloads);
		MenuTest.tap(this, main, R.id.ib_ab_left2);
		list = find(R.id.lv_articles_list);
		assertFalse(MelreVexApp_.get().getPrefs().forceCompleteReload().get());
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.vg_overlay).getVisibility());
		// While stub.fail names getSectionContent.php, this fling is expected to end in an alert.
		// The finally block clears the property even if the fling throws, so the retry below gets
		// a normal response.
		System.setProperty("stub.fail", "getSectionContent.php");
		try {
			scrollToEnd(list);
		} finally {
			System.clearProperty("stub.fail");
		}
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// After the alert, a second fling loads the same older page again and brings the count to
		// eight.
		scrollToEnd(list);
		assertEquals(8, list.getCount());
	}

	// The list fails fast without a ListsHolder host or without a section_id.
	@Test
	public void failsFastWithoutHostOrSection() {
		// A plain SherlockFragmentActivity is not a ListsHolder, while the builder does give a
		// section id, so only the host is missing. The second case has the right host but no
		// arguments.
		fails(SherlockFragmentActivity.class, ArticleListFragment_.builder().mSectionId(12).build());
		fails(MainActivity_.class, new ArticleListFragment_());
	}

	private void fails(Class<? extends SherlockFragmentActivity> host, ArticleListFragment list) {
		// commit only queues the add. The IllegalArgumentException is expected from
		// executePendingTransactions, when the fragment is attached.
		FragmentManager fm = Robolectric.buildActivity(host).setup().get().getSupportFragmentManager();
		fm.beginTransaction().add(android.R.id.content, list).commit();
		assertThrows(IllegalArgumentException.class, fm::executePendingTransactions);
	}

	/**
	 * executeRaw runs any statement, so this article DAO also serves the category updates.
	 */
	private void sql(String statement) throws Exception {
		MelreVexApp_.get().getOrmHelper().getArticleDao().executeRaw(statement);
	}

	/**
	 * Compares row icons by the drawable resource id they were created from.
	 */
	private int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.iv_article_image)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Returns -1 when section id is not among the favorites, so a missing favorite fails the
	 * equality check instead of throwing.
	 */
	private int favorite(int id) {
		for (Section s : main.getFavoriteSections()) {
			if (s.getSectionId() == id) {
				return s.getNewItems();
			}
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T find(int id) {
		return (T) main.findViewById(id);
	}

	/**
	 * For counts(30107, 11, 111) the result reads like "false 9 0": the article's isNew, then
	 * section 11's counter, then category 111's. The category part is added only when a second id
	 * is given. Checked DAO exceptions are rethrown unchecked.
	 */
	private String counts(int article, int... parents) {
		try {
			OrmLiteHelper h = MelreVexApp_.get().getOrmHelper();
			String s = h.getArticleDao().queryForId(article).isNew() + " " + h.getSectionDao().queryForId(parents[0]).getNewItems();
			return parents.length > 1 ? s + " " + h.getCategoryDao().queryForId(parents[1]).getNewItems() : s;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Walks every adapter item, not only the visible children, to build "[a, b, ...]". With an
	 * empty adapter it returns just "]".
	 */
	private String ids(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			sb.append(i == 0 ? "[" : ", ").append(((Article) list.getAdapter().getItem(i)).getArticleId());
		}
		return sb.append("]").toString();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * getPositionForView turns the found child into its adapter position, so the click hits the
	 * right item even in a scrolled list.
	 */
	private void tap(AdapterView<?> list, String title) {
		View row = row(list, title);
		list.performItemClick(row, list.getPositionForView(row), 0);
		settle();
	}

	/**
	 * Searches only attached children, so a title scrolled out of view raises an AssertionError
	 * carrying that title.
	 */
	private View row(AdapterView<?> list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (has(list.getChildAt(i), title)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(title);
	}

	/**
	 * Depth-first search for a TextView whose whole text equals the title.
	 */
	private static boolean has(View v, String title) {
		if (v instanceof TextView && text(v).equals(title)) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (has(((ViewGroup) v).getChildAt(i), title)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each pass drags from 80% to 20% of the list height in six moves, then lifts. The passes
	 * repeat until the last item is visible. The spice counts are read before settle(), because
	 * settling runs the queued request and brings them back to zero.
	 */
	private boolean scrollToEnd(ListView list) {
		do {
			long t = SystemClock.uptimeMillis();
			float x = list.getWidth() / 2f, h = list.getHeight();
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h * 0.8f, 0));
			for (int i = 1; i <= 6; i++) {
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, x, h * (0.8f - i * 0.1f), 0));
			}
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, x, h * 0.2f, 0));
		} while (list.getLastVisiblePosition() < list.getCount() - 1);
		SpiceManager spice = MelreVexApp_.get().getSpiceManager();
		boolean asked = spice.getRequestToLaunchCount() + spice.getPendingRequestCount() > 0;
		settle();
		return asked;
	}
}
