/*
 * Drives the download queue screen and the downloaded-media screens, using the service setup from
 * DownloadTestBase. show() stores the screen's list in a field and waits until its adapter reaches
 * the expected count. bar() and row() read that same field, so show() must run again whenever the
 * screen changes. The queue test holds the first download at its first progress report through a
 * Gate and releases it partway through. The media test marks stored articles as downloaded and
 * pages through them.
 */
package com.melrevex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.model.Article;
import com.melrevex.android.model.Category;

import org.junit.Test;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

public class DownloadScreensTest extends DownloadTestBase {

	private ListView list;

	private View show(View screen, int listId, int rows) {
		list = (ListView) screen.findViewById(listId);
		// The lambda reads the list field, so the field has to be assigned before polling starts.
		waitUntil(() -> list.getAdapter().getCount() == rows);
		return screen;
	}

	/**
	 * Only the row being downloaded shows its progress bar; waiting rows keep it INVISIBLE.
	 */
	private int bar(int position) {
		return row(list, position).findViewById(R.id.pb_download).getVisibility();
	}

	// The queue, progress on its first row, delete of marked rows, retry only when idle, online and not empty.
	@Test
	public void queueScreen() throws Exception {
		// 30108 runs and is held by the gate while 30107 and 30205 wait behind it, giving three
		// rows.
		Gate gate = busy(30108);
		add(dl(30107, gate));
		add(dl(30205, gate));
		View v = show(open(R.id.tv_downloaded_queue).getView(), R.id.lv_articles_list, 3);
		View retry = v.findViewById(R.id.bt_retry_download);
		assertEquals(View.VISIBLE, bar(0));
		assertEquals(View.INVISIBLE, bar(1));
		assertFalse(retry.isEnabled());
		// Taken from the running row now, so its final text can still be read after the list
		// refreshes.
		TextView progress = (TextView) row(list, 0).findViewById(R.id.tv_progress);
		// Marks the third row (30205) for deletion, leaving "30108 30107".
		row(list, 2).findViewById(R.id.cb_queue_delete).performClick();
		v.findViewById(R.id.bt_delete_downloads).performClick();
		waitUntil(() -> queue().equals("30108 30107"));
		// Offline when the gate opens: 30108 reaches 100% but 30107 stays queued as the single
		// remaining row, and retry stays off.
		online(false);
		gate.out.countDown();
		settle();
		assertEquals("100%", progress.getText().toString());
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(retry.isEnabled());
		online(true);
		// Leaving and reopening the queue screen once back online rebuilds it, and retry is
		// enabled for the one idle entry.
		open(R.id.tv_home);
		retry = show(open(R.id.tv_downloaded_queue).getView(), R.id.lv_articles_list, 1).findViewById(R.id.bt_retry_download);
		assertTrue(retry.isEnabled());
		retry.performClick();
		settle();
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(retry.isEnabled());
		// 30205 was deleted from the queue before it ran, so it never downloads.
		assertTrue(articles().queryForId(30107).isDownloaded());
		assertFalse(articles().queryForId(30205).isDownloaded());
	}

	// Categories holding downloads with their counts, their articles 10 at a time as scrolled, a tap opens one.
	@Test
	public void downloadedMedia() throws Exception {
		startMain();
		for (Article a : articles().queryForAll()) {
			int id = a.getArticleId();
			// Skips three articles and marks the rest downloaded; an article moves to 111 unless
			// it already sat in 112, and 30208 is forced into 111. That leaves 111 with 11
			// downloads and 112 with 2.
			if (id != 29971 && id != 30204 && id != 30207) {
				a.setParentCategory(a.getParentCategory() != 112 || id == 30208 ? 111 : 112);
				a.setDownloaded(true);
				// Dates drop one minute per id step, so a higher id is older: 30108 is 60000 ms
				// before 30107.
				a.setDownloadDate(new Date(2000000000000L - id * 60000L));
				articles().update(a);
			}
		}
		show(open(R.id.tv_downloaded_list).getView(), R.id.lv_categories_list, 2);
		TreeMap<Integer, Integer> counts = new TreeMap<Integer, Integer>();
		// Row order is not fixed here, so the index of category 111 is looked up from the adapter.
		int at = 0;
		for (int i = 0; i < 2; i++) {
			Category c = (Category) list.getAdapter().getItem(i);
			// On this screen newCount holds the number of downloads in the category.
			counts.put(c.getCategoryId(), c.getNewCount());
			at = c.getCategoryId() == 111 ? i : at;
		}
		assertEquals("{111=11, 112=2}", counts.toString());
		list.performItemClick(row(list, at), at, 0);
		settle();
		show(main.getSupportFragmentManager().findFragmentByTag(MainActivity_.FRAGMENT_TAG).getView(), R.id.lv_articles_list, 10);
		// Selecting the tenth row and reporting an idle scroll loads the next page, taking the
		// list to all 11 distinct articles.
		list.setSelection(9);
		row(list, 9);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
		Set<Integer> ids = new HashSet<Integer>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((Article) list.getAdapter().getItem(i)).getArticleId());
		}
		assertEquals(11, ids.size());
		assertEquals(11, list.getAdapter().getCount());
		// Returns to the top so that child 1 is adapter position 1.
		list.setSelection(0);
		Article tapped = (Article) list.getAdapter().getItem(1);
		list.performItemClick(row(list, 1), 1, 0);
		settle();
		View details = main.getSupportFragmentManager().findFragmentByTag(MainActivity_.FRAGMENT_TAG).getView();
		assertTrue(((TextView) details.findViewById(R.id.tv_article_title)).getText().toString().contains(tapped.getTitle()));
	}
}
