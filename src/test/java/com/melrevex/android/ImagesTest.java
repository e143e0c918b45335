/*
 * Drives ImageFetcher and ImageCache directly on a bare FragmentActivity. Native graphics mode
 * means images decode to their real sizes. Each fetcher gets an image cache named "test", attached
 * through the activity's fragment manager. load() queues a load and settles so the view holds its
 * final drawable. The tests cover the disk key, decode scaling, failure handling and a view reused
 * for later requests.
 */
package com.melrevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.melrevex.android.utils.ImageCache;
import com.melrevex.android.utils.ImageFetcher;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;


/**
 * Native graphics mode makes decoded bitmaps report their real width and height.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest extends AppTestBase {

	private static final String IMAGE = "http://www.melrevex.com/images/articles/30101s.jpg";
	private FragmentActivity activity;

	@Before
	public void countLoads() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	private ImageFetcher fetcher(int size) {
		// size is the target that decoding must not drop below on either side.
		ImageFetcher fetcher = new ImageFetcher(activity, size);
		fetcher.addImageCache(activity.getSupportFragmentManager(), new ImageCache.ImageCacheParams(activity, "test"));
		return fetcher;
	}

	private ImageView load(ImageFetcher fetcher, String url, ImageView view) {
		fetcher.loadImage(url, view);
		settle();
		return view;
	}

	private Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	// hashKeyForDisk: one file-safe name for a key in every run, another for another key
	@Test
	public void hashKeyForDiskIsStableAndDistinct() {
		// The exact key is pinned, so any change to the hashing fails here.
		assertEquals("e945842ce9921b4315eded872965b378", ImageCache.hashKeyForDisk("http://www.melrevex.com/audio/30101.mp3"));
		assertNotEquals(ImageCache.hashKeyForDisk("http://www.melrevex.com/audio/30101.mp3"),
				ImageCache.hashKeyForDisk("http://www.melrevex.com/audio/30103.mp3"));
	}

	// A 480x320 image decodes halved while both sides stay at least the size
	@Test
	public void imagesScaleToTheSize() {
		// The source is 480x320, which is halved while both sides stay at least the size. Size 80
		// gives 120 (60x40 would be too small). Size 160 gives 240. Size 161 gives 480, since
		// 240x160 already has a side below 161.
		for (int[] c : new int[][] { { 80, 120 }, { 160, 240 }, { 161, 480 } }) {
			Bitmap bitmap = bitmap(load(fetcher(c[0]), IMAGE, new ImageView(activity)));
			assertEquals(c[1], bitmap.getWidth());
			assertEquals(c[1] * 2 / 3, bitmap.getHeight());
		}
	}

	// A missing or non-image file and a blank url leave the placeholder; a reused view keeps the image it asked for last
	@Test
	public void failuresKeepThePlaceholderAndViewsTheLastImage() {
		ImageFetcher fetcher = fetcher(100);
		for (String url : new String[] { "http://www.melrevex.com/images/articles/1s.jpg",
				"http://www.melrevex.com/audio/30101.mp3", " " }) {
			ImageView view = new ImageView(activity);
			view.setImageResource(R.drawable.ic_article);
			Drawable placeholder = view.getDrawable();
			// The very same drawable must remain, not merely an equal one.
			assertSame(placeholder, load(fetcher, url, view).getDrawable());
		}
		ImageView row = load(fetcher, IMAGE, new ImageView(activity));
		Bitmap shown = bitmap(row);
		// A second URL is requested without settling, then the first again; only the last request
		// lands, and it is the bitmap already shown.
		fetcher.loadImage("http://www.melrevex.com/images/articles/30102s.jpg", row);
		assertSame(shown, bitmap(load(fetcher, IMAGE, row)));
	}
}
