/*
 * Exercises an article page's audio, YouTube and flv video, and Real video controls. open()
 * installs a ShadowMediaPlayer info provider that records every data source and reports a length
 * of 185000 ms. It then opens the article in MainActivity_ and keeps the fragment's root view in
 * page, which every view helper searches. Time moves forward through idleFor on the main looper.
 * Downloads are checked through the single file they leave in the app's external media folder,
 * matched by its leading bytes.
 */
package com.melrevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.model.Article;
import com.melrevex.android.service.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AudioVideoTest extends AppTestBase {

	/**
	 * Every data source handed to a media player, in order. The last entry shows whether playback
	 * is from the stream or from the downloaded file.
	 */
	private final List<DataSource> sources = new ArrayList<DataSource>();
	private View page;

	private Article open(int id) throws Exception {
		// 185000 ms is the 3:05 shown as full time. The provider is installed before the activity
		// is built, so the first data source is recorded too.
		ShadowMediaPlayer.setMediaInfoProvider(s -> {
			sources.add(s);
			return new ShadowMediaPlayer.MediaInfo(185000, 0);
		});
		MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
		settle();
		// Waits until the overlay is no longer visible before navigating.
		waitUntil(() -> main.findViewById(R.id.vg_overlay).getVisibility() != View.VISIBLE);
		Article a = MelreVexApp_.get().getOrmHelper().getArticleDao().queryForId(id);
		main.gotoArticle(a.getHref());
		settle();
		page = main.getSupportFragmentManager().findFragmentById(R.id.vg_main_container).getView();
		return a;
	}

	private View v(int id) {
		return page.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	private void click(int id) {
		v(id).performClick();
		settle();
	}

	/**
	 * Advances the paused main looper's clock, which runs delayed posts such as the current-time
	 * updates.
	 */
	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Calls the listener's start and stop around setProgress, as a user drag would. The assertions
	 * treat progress as a percentage: 50 of 3:05 lands near 1:33, and 25 of 3:20 near 0:50.
	 */
	private void seek(int id, int progress) {
		SeekBar bar = (SeekBar) v(id);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		l.onStopTrackingTouch(bar);
		idle(1000);
	}

	private void shows(int visible, int... ids) {
		for (int id : ids) {
			assertEquals(visible, v(id).getVisibility());
		}
	}

	/**
	 * Expects exactly one file. It compares the file's first bytes with the expected signature,
	 * decoding them as ISO-8859-1 so each byte becomes one char.
	 */
	private File media(String magic) throws Exception {
		File[] files = new File(Environment.getExternalStorageDirectory(), "Android/data/com.melrevex.android/media").listFiles();
		assertEquals(1, files.length);
		byte[] head = new byte[magic.length()];
		try (FileInputStream in = new FileInputStream(files[0])) {
			in.read(head);
		}
		assertEquals(magic, new String(head, "ISO-8859-1"));
		return files[0];
	}

	/**
	 * Polls every 10 ms for at most 1000 tries, about ten seconds. Unlike waitUntil, it does not
	 * run the main looper.
	 */
	private void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue(i < 1000);
			Thread.sleep(10);
		}
	}

	// Stream play/pause/seek, download to the offline player, delete, cancel (service held on the main queue).
	@Test
	public void audio() throws Exception {
		Article a = open(30108);
		DataSource stream = DataSource.toDataSource(a.getMusic());
		assertEquals(stream, sources.get(0));
		idle(200);
		assertEquals("3:05", text(R.id.tv_full_time));
		click(R.id.ib_play);
		// 3.5 s of playback shows 0:03, so the displayed time is truncated to whole seconds.
		// Later, 2.5 s shows 0:02.
		idle(3500);
		assertEquals("0:03", text(R.id.tv_current_time));
		seek(R.id.sb_player, 50);
		assertEquals("1:33", text(R.id.tv_current_time));
		// Paused, the clock stays put: 2 s later the time is still 1:33 and the bar still at 50.
		click(R.id.ib_play);
		idle(2000);
		assertEquals("1:33", text(R.id.tv_current_time));
		assertEquals(50, ((SeekBar) v(R.id.sb_player)).getProgress());

		// The download reports 100% and the file is as long as the stream's content length. The
		// last data source is now the local file.
		click(R.id.ib_download);
		assertEquals("100%", text(R.id.tv_progress_message));
		File file = media("ID3");
		assertEquals(new java.net.URL(a.getMusic()).openConnection().getContentLength(), file.length());
		assertEquals(DataSource.toDataSource(file.getAbsolutePath()), sources.get(sources.size() - 1));
		shows(View.GONE, R.id.vg_download, R.id.vg_process);
		// The size is shown in whole MB, by integer division by 1048576.
		assertTrue(text(R.id.tv_file_info).contains(file.length() / 1048576 + "MB"));
		click(R.id.ib_play);
		idle(2500);
		assertEquals("0:02", text(R.id.tv_current_time));

		click(R.id.ib_delete);
		// Confirming the delete removes the file, clears the downloaded flag and points the player
		// back at the stream.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(200);
		settle();
		assertFalse(file.exists());
		assertFalse(MelreVexApp_.get().getOrmHelper().getArticleDao().queryForId(30108).isDownloaded());
		shows(View.VISIBLE, R.id.vg_download);
		assertEquals(stream, sources.get(sources.size() - 1));

		// isForceStop is read by reflection to see that the cancel reached the service.
		Field stop = DownloadService.class.getDeclaredField("isForceStop");
		stop.setAccessible(true);
		// While the test holds the main queue's monitor, other threads that post to the main
		// looper block. The download therefore cannot report back before cancel is clicked.
		// runStartedServices hands each start intent straight to the service.
		synchronized (Looper.getMainLooper().getQueue()) {
			v(R.id.ib_download).performClick();
			runStartedServices();
			await(() -> MelreVexApp_.get().getOrmHelper().getQueueDao().countOf() == 1);
			v(R.id.ib_cancel).performClick();
			runStartedServices();
			await(() -> stop.getBoolean(downloadService));
		}
		// Once the monitor is released, settle lets the blocked posts run. The queue ends empty
		// and the download controls return.
		settle();
		shows(View.VISIBLE, R.id.vg_download);
		shows(View.GONE, R.id.vg_process, R.id.vg_file_info);
		assertEquals(0, MelreVexApp_.get().getOrmHelper().getQueueDao().countOf());
	}

	// YouTube id cued, fullscreen to the watch address; flv download played in the VideoView.
	@Test
	public void video() throws Exception {
		open(30207);
		// The YouTube player's first nested child is a TextView whose text is the video id,
		// matched as 11 word characters.
		TextView player = (TextView) ((ViewGroup) ((ViewGroup) v(R.id.vg_youtube)).getChildAt(0)).getChildAt(0);
		String id = player.getText().toString();
		assertTrue(id, id.matches("\\w{11}"));
		player.performClick();
		Intent watch = shadowOf(app).getNextStartedActivity();
		assertEquals("http://www.youtube.com/watch?v=" + id, watch.getDataString());
		// After a RESULT_CANCELED return from the watch activity, a second tap must start the same
		// address again.
		shadowOf((Activity) page.getContext()).receiveResult(watch, Activity.RESULT_CANCELED, null);
		player.performClick();
		assertEquals(watch.getData(), shadowOf(app).getNextStartedActivity().getData());

		// A failed link lookup alerts and offers the download again.
		System.setProperty("stub.fail", "get_video_info");
		// With get_video_info failing, the download must alert and return to the download button.
		// The retry below then succeeds.
		try {
			click(R.id.ib_download);
		} finally {
			System.clearProperty("stub.fail");
		}
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shows(View.VISIBLE, R.id.vg_download);
		shows(View.GONE, R.id.vg_process);
		click(R.id.ib_download);
		File file = media("FLV");
		shows(View.GONE, R.id.vg_download, R.id.vg_process);
		VideoView video = (VideoView) v(R.id.vv_video);
		assertEquals(file.getPath(), shadowOf(video).getVideoPath());
		// 200000 ms is set on the shadow so the full time reads 3:20.
		shadowOf(video).setDuration(200000);
		idle(200);
		assertEquals("3:20", text(R.id.tv_video_full_time));
		click(R.id.ib_video_play);
		assertTrue(video.isPlaying());
		seek(R.id.sb_video_player, 25);
		assertEquals("0:50", text(R.id.tv_video_current_time));
		click(R.id.vg_fullscreen);
		assertFalse(video.isPlaying());
		Intent full = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(file), full.getData());
		assertEquals("video/*", full.getType());
		// With checkActivities on, a start that no activity resolves throws. The second fullscreen
		// tap therefore ends in the install_vp toast.
		shadowOf(app).checkActivities(true);
		click(R.id.vg_fullscreen);
		assertEquals(app.getString(R.string.install_vp), ShadowToast.getTextOfLatestToast());
		// Leaving the page stops the video timer.
		TextView time = (TextView) v(R.id.tv_video_current_time);
		((Activity) page.getContext()).onBackPressed();
		settle();
		// The time text is blanked after leaving the page. If the timer still ran, 300 ms of
		// idling would write it again.
		time.setText("");
		idle(300);
		assertEquals("", time.getText().toString());
	}

	// A Real video warns, no download offline, downloads as .rm, opens externally or alerts with no player.
	@Test
	public void realVideo() throws Exception {
		open(30208);
		shows(View.VISIBLE, R.id.tv_real_video_warning, R.id.vg_download);
		shows(View.GONE, R.id.vg_real_intent);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no network, the download shows download_offline_message and the download button
		// stays.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(R.id.ib_download);
		assertEquals(app.getString(R.string.download_offline_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shows(View.VISIBLE, R.id.vg_download);
		shadowOf(cm).setActiveNetworkInfo(online);
		click(R.id.ib_download);
		// The file keeps the .rm name and starts with the Real signature. The warning hides once
		// it is downloaded.
		File file = media(".RMF");
		assertTrue(file.getName().endsWith(".rm"));
		shows(View.GONE, R.id.tv_real_video_warning, R.id.vg_process);
		click(R.id.ib_real_intent);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(file), open.getData());
		assertEquals("video/real", open.getType());
		// As with the video, an unresolved start now ends in the no_real_player alert.
		shadowOf(app).checkActivities(true);
		click(R.id.ib_real_intent);
		assertEquals(app.getString(R.string.no_real_player),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
