/*
 * Shared setup for the download tests. It starts the main activity and sends DownloadService
 * intents built the way the article details screen builds them. It reads results from the queue
 * table, the preferences flag, the notifications and the media files on external storage. busy()
 * starts a first download with a Gate as receiver and returns once the first progress report
 * arrives; that report then blocks the sender until the test counts down the gate's out latch.
 * online() can only restore the network saved by startMain, so startMain must run first.
 */
package com.melrevex.android;

import static com.melrevex.android.service.DownloadService.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.model.Article;
import com.melrevex.android.model.Queue;
import com.melrevex.android.service.DownloadService_;
import com.melrevex.android.utils.ImageCache;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

abstract class DownloadTestBase extends AppTestBase {

	protected MainActivity_ main;
	private NetworkInfo net;

	// A sender's receiver that holds the download at its first progress until released.
	static class Gate extends ResultReceiver {
		/**
		 * in opens on the first progress report; until the test counts out down, each report
		 * blocks its sender for up to 20 seconds.
		 */
		final CountDownLatch in = new CountDownLatch(1), out = new CountDownLatch(1);
		/**
		 * Written from the thread that reports progress and read by the test thread.
		 */
		final List<Integer> got = new CopyOnWriteArrayList<Integer>();

		Gate() {
			// With a null handler, onReceiveResult runs on the thread that calls send, which is
			// what lets the gate hold the download itself.
			super(null);
		}

		@Override
		protected void onReceiveResult(int code, Bundle data) {
			// Each report's EXTRA_PROGRESS percentage is kept, so got holds the whole progress
			// sequence.
			got.add(data.getInt(EXTRA_PROGRESS));
			in.countDown();
			try {
				out.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and lets the download continue.
				Thread.currentThread().interrupt();
			}
		}
	}

	protected void startMain() {
		main = Robolectric.buildActivity(MainActivity_.class).setup().get();
		settle();
		waitUntil(() -> main.findViewById(R.id.vg_overlay).getVisibility() != View.VISIBLE);
		// Saves the live network so online(true) can put it back.
		net = cm().getActiveNetworkInfo();
	}

	private ConnectivityManager cm() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	protected void online(boolean on) {
		// Offline is modelled as having no active network.
		shadowOf(cm()).setActiveNetworkInfo(on ? net : null);
	}

	protected Dao<Article, Integer> articles() throws Exception {
		return MelreVexApp_.get().getOrmHelper().getArticleDao();
	}

	// The intent of ArticleDetailsFragment.ib_download for an audio or Real article.
	protected Intent dl(int id, ResultReceiver receiver) throws Exception {
		Article a = articles().queryForId(id);
		Intent i = new Intent(app, DownloadService_.class).putExtra(EXTRA_URL, url(a)).putExtra(EXTRA_ARTICLE_ID, id)
				.putExtra(EXTRA_ARTICLE_TITLE, a.getTitle()).putExtra(EXTRA_RECEIVER, receiver);
		// Real articles carry an ".rm" extension extra; audio articles send none.
		return a.hasReal() ? i.putExtra(EXTRA_EXTENSION, ".rm") : i;
	}

	private String url(Article a) {
		// Uses the music URL when present, otherwise the Real video URL, with "&amp;" turned into
		// "&".
		return (a.hasMusic() ? a.getMusic() : a.getVideoReal()).replaceAll("&amp;", "&");
	}

	protected void start(Intent intent) {
		app.startService(intent);
	}

	protected Gate busy(int first) throws Exception {
		startMain();
		Gate gate = new Gate();
		start(dl(first, gate));
		// Returns only once the first download is held at its first report, so later requests
		// queue behind it.
		waitUntil(() -> gate.in.getCount() == 0);
		return gate;
	}

	protected void add(Intent intent) {
		start(intent);
		// Returns once the queue string ends with the new article id.
		waitUntil(() -> queue().endsWith(String.valueOf(intent.getIntExtra(EXTRA_ARTICLE_ID, 0))));
	}

	protected long size(int id) throws Exception {
		Article a = articles().queryForId(id);
		// Media files are named by hashKeyForDisk of the URL, plus ".rm" for Real; a missing file
		// reports length 0.
		return new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melrevex.android/media/",
				ImageCache.hashKeyForDisk(url(a)) + (a.hasReal() ? ".rm" : "")).length();
	}

	// The queue in order, "*" after a failed entry.
	protected String queue() {
		StringBuilder sb = new StringBuilder();
		try {
			// Ascending _id gives the order entries were added, as "30105* 30107"; trim drops the
			// trailing space, so an empty queue gives "".
			for (Queue q : MelreVexApp_.get().getOrmHelper().getQueueDao().queryBuilder().orderBy("_id", true).query()) {
				sb.append(q.getQueueArticleId()).append(q.isQueueFileFailed() ? "* " : " ");
			}
		} catch (Exception e) {
			// Any DAO error fails the test.
			throw new AssertionError(e);
		}
		return sb.toString().trim();
	}

	protected boolean downloading() {
		return MelreVexApp_.get().getPrefs().isDownloading().get();
	}

	protected String note(int id) {
		// Notifications are keyed by article id; the result is "content title: content text".
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		return shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText();
	}

	protected String str(int res) {
		return app.getString(res);
	}

	protected Fragment open(int menuEntry) {
		// Opens the side menu, picks the entry, then runs the main looper so the fragment
		// transaction commits before the lookup.
		main.findViewById(R.id.ib_ab_right).performClick();
		main.findViewById(menuEntry).performClick();
		ShadowLooper.idleMainLooper();
		return main.getSupportFragmentManager().findFragmentByTag(MainActivity_.FRAGMENT_TAG);
	}

	// Lays the screen out and gives a list row's view.
	protected View row(ListView list, int position) {
		layOut(main);
		// The child index is the position minus the first visible position; a row outside the
		// laid-out window gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}
}
