package com.melrevex.android;

import static com.melrevex.android.service.DownloadService.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.melrevex.android.model.Article;
import com.melrevex.android.service.DownloadService_;

import org.junit.Test;

import java.util.Date;

public class DownloadServiceTest extends DownloadTestBase {

	// Requests made while one runs are queued and then downloaded in order, with progress and notifications.
	@Test
	public void downloadsQueuedRequestsInOrder() throws Exception {
		Gate gate = busy(30108);
		add(dl(30107, gate));
		add(dl(30205, gate));
		assertEquals("30108 30107 30205", queue());
		assertEquals(str(R.string.downloading_media) + ": " + articles().queryForId(30108).getTitle(), note(30108));
		gate.out.countDown();
		settle();
		assertEquals("", queue());
		assertFalse(downloading());
		Date last = new Date(0);
		for (int id : new int[] { 30108, 30107, 30205 }) {
			Article a = articles().queryForId(id);
			assertTrue(a.isDownloaded() && !a.isFailed() && a.getDownloadDate().after(last));
			last = a.getDownloadDate();
			assertTrue(size(id) >= 200000);
			assertEquals(str(R.string.downloading_complete) + ": " + a.getTitle(), note(id));
		}
		assertTrue(gate.got.size() > 300 && gate.got.contains(50));
		assertEquals(100, (int) gate.got.get(gate.got.size() - 1));
	}

	// A failed file goes to the end flagged, the chain stops at it, and a refresh tries it again.
	@Test
	public void failedFileGoesLastAndRefreshRetriesIt() throws Exception {
		Gate gate = busy(30108);
		add(dl(30105, gate).putExtra(EXTRA_URL, "http://www.melrevex.com/audio/none.mp3"));
		add(dl(30107, gate));
		gate.out.countDown();
		settle();
		assertEquals("30105*", queue());
		assertFalse(downloading());
		assertTrue(articles().queryForId(30105).isFailed() && articles().queryForId(30107).isDownloaded());
		assertTrue(note(30105).startsWith(str(R.string.downloading_failed)));
		Gate retry = new Gate();
		retry.out.countDown();
		start(new Intent(app, DownloadService_.class).putExtra(EXTRA_REFRESH, true).putExtra(EXTRA_RECEIVER, retry));
		settle();
		assertEquals("[100]", retry.got.toString());
		assertEquals("30105*", queue());
		// No chain runs, so a new request starts at once and the chain stops again at the failed head.
		start(dl(30205, null));
		settle();
		assertEquals("30105*", queue());
		assertTrue(articles().queryForId(30205).isDownloaded() && !articles().queryForId(30205).isFailed());
	}

	// Delete stops the running file and drops it; offline requests are dropped; a file already there leaves the queue.
	@Test
	public void deleteOfflineAndPresentFile() throws Exception {
		Gate gate = busy(30108);
		Gate del = new Gate();
		del.out.countDown();
		start(new Intent(app, DownloadService_.class).putExtra(EXTRA_DELETE, true).putExtra(EXTRA_ARTICLE_ID, 30108)
				.putExtra(EXTRA_RECEIVER, del));
		waitUntil(() -> del.got.contains(100));
		gate.out.countDown();
		settle();
		assertEquals("", queue());
		assertFalse(downloading());
		assertEquals(0, size(30108));
		assertFalse(articles().queryForId(30108).isDownloaded());
		online(false);
		start(dl(30107, null));
		settle();
		assertEquals("", queue());
		assertEquals(0, size(30107));
		online(true);
		start(dl(30107, null));
		settle();
		long full = size(30107);
		start(dl(30107, null));
		settle();
		assertEquals("", queue());
		assertFalse(downloading());
		assertEquals(full, size(30107));
		assertTrue(articles().queryForId(30107).isDownloaded());
	}
}
