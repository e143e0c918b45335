/*
 * Checks the home screen reached through InitActivity: the featured pager, the favorites grid, and
 * the image fetcher's caches across the activity lifecycle. home() runs InitActivity, takes the
 * intent it started and builds MainActivity from that intent. sync() then waits for the overlay to
 * go away and lays the views out, so grid and pager children exist. page() takes the current pager
 * item's fragment view and waits until its image decodes. current() settles before reading the
 * fragment under FRAGMENT_TAG.
 */
package com.melrevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevex.android.activities.InitActivity_;
import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.fragments.ArticleDetailsFragment_;
import com.melrevex.android.fragments.ArticleListFragment_;
import com.melrevex.android.fragments.CategoryListFragment_;
import com.melrevex.android.interfaces.ImageFetcherHolder;
import com.melrevex.android.utils.ImageCache;
import com.melrevex.android.utils.ImageFetcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class HomeTest extends AppTestBase {

	private MainActivity_ main;

	private ActivityController<MainActivity_> home() {
		Robolectric.buildActivity(InitActivity_.class).setup();
		settle();
		Intent next = shadowOf(app).getNextStartedActivity();
		// InitActivity must have started MainActivity; building main from that intent carries over
		// any extras it holds.
		assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
		ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class, next).setup();
		main = controller.get();
		sync();
		return controller;
	}

	private void sync() {
		settle();
		waitUntil(() -> main.findViewById(R.id.vg_overlay).getVisibility() != View.VISIBLE);
		// The second settle runs work queued by layout, such as image loads for newly created
		// cells.
		layOut(main);
		settle();
	}

	private View page(int pager) {
		ViewPager p = (ViewPager) main.findViewById(pager);
		View page = ((Fragment) p.getAdapter().instantiateItem(p, p.getCurrentItem())).getView();
		// Waits until a decoded bitmap replaces whatever drawable the view started with.
		waitUntil(() -> ((ImageView) page.findViewById(R.id.iv_image)).getDrawable() instanceof BitmapDrawable);
		return page;
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private Fragment current() {
		settle();
		return main.getSupportFragmentManager().findFragmentByTag(MainActivity_.FRAGMENT_TAG);
	}

	private void tapCell(int position, Class<?> opens, int sectionId) {
		GridView grid = (GridView) main.findViewById(R.id.gv_favorites);
		// The position doubles as the item id.
		grid.performItemClick(grid.getChildAt(position), position, position);
		assertEquals(opens, current().getClass());
		assertEquals(sectionId, current().getArguments().getInt("section_id"));
	}

	private ImageView load(ImageFetcher fetcher, String url) {
		ImageView view = new ImageView(main);
		fetcher.loadImage(url, view);
		settle();
		return view;
	}

	// Featured pager on its last page; favorites ticked in the menu show in mirrored rows with images and badges; taps open lists
	@Test
	public void homeShowsFeaturedAndFavorites() {
		home();
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_top_news);
		// Three featured articles, with the pager starting on the last one, index 2.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		assertEquals("حقوق الجار", text(page(R.id.vp_top_news), R.id.tv_title));
		main.findViewById(R.id.ib_ab_right).performClick();
		settle();
		ListView menu = (ListView) main.findViewById(R.id.lv_menu);
		// Ticks the favorite box on the first two menu sections, then closes the menu through
		// ib_ab_left.
		menu.getChildAt(0).findViewById(R.id.cb_section_favorited).performClick();
		menu.getChildAt(1).findViewById(R.id.cb_section_favorited).performClick();
		main.findViewById(R.id.ib_ab_left).performClick();
		sync();
		GridView grid = (GridView) main.findViewById(R.id.gv_favorites);
		assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.vg_root).getVisibility());
		// Cell 0 is hidden; each other cell lists its title, badge and the id used for its small
		// image.
		String[][] cells = { {}, { "الفتاوى", "5", "30308" }, { "المحاضرات", "10", "30208" } };
		for (int i = 1; i < 3; i++) {
			View cell = grid.getChildAt(i);
			ImageView image = (ImageView) cell.findViewById(R.id.iv_image);
			assertEquals(cells[i][0], text(cell, R.id.tv_title));
			assertEquals(cells[i][1], text(cell, R.id.tv_badge));
			// The small-image URL is the article id plus "s.jpg" and is kept as the image view's
			// tag.
			assertEquals("http://www.melrevex.com/images/articles/" + cells[i][2] + "s.jpg", image.getTag());
			waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		}
		// The section 11 cell opens a category list, while section 12 opens an article list
		// directly; back returns home, and sync waits again.
		tapCell(2, CategoryListFragment_.class, 11);
		main.onBackPressed();
		sync();
		tapCell(1, ArticleListFragment_.class, 12);
	}

	// A tap on the featured image opens the article, whose gallery opens on its last page with image and title
	@Test
	public void featuredTapOpensArticleGallery() {
		home();
		page(R.id.vp_top_news).findViewById(R.id.iv_image).performClick();
		assertEquals(ArticleDetailsFragment_.class, current().getClass());
		// The details screen is keyed by the featured article's link path.
		assertEquals("Article.aspx?ArticleID=30306", current().getArguments().getString("article_index"));
		sync();
		ViewPager gallery = (ViewPager) main.findViewById(R.id.vp_gallery);
		assertEquals(4, gallery.getAdapter().getCount());
		// The gallery of 4 starts on its last page, index 3.
		assertEquals(3, gallery.getCurrentItem());
		View page = page(R.id.vp_gallery);
		assertEquals("حقوق الجار 1", text(page, R.id.tv_title));
		assertEquals("http://www.media-portal.example/gallery/30306/1.jpg", page.findViewById(R.id.iv_image).getTag());
	}

	// A shown image comes again from memory and disk; loads are dropped while paused, run after resume; flushed and closed the disk cache keeps them
	@Test
	public void imagesCacheAndFollowTheLifecycle() {
		ActivityController<MainActivity_> controller = home();
		ImageView shown = (ImageView) page(R.id.vp_top_news).findViewById(R.id.iv_image);
		ImageFetcher fetcher = main.getImageFetcher(ImageFetcherHolder.Type.GALLERY, false);
		ImageView again = new ImageView(main);
		fetcher.loadImage((String) shown.getTag(), again);
		// No settle here: the same Bitmap instance comes back at once from the memory cache.
		assertSame(((BitmapDrawable) shown.getDrawable()).getBitmap(), ((BitmapDrawable) again.getDrawable()).getBitmap());
		// The disk copy sits in the gallery cache folder, named by hashKeyForDisk of the URL.
		File file = new File(new File(app.getCacheDir(), ImageFetcherHolder.IMAGE_CACHE_DIR_GALLERY),
				ImageCache.hashKeyForDisk((String) shown.getTag()));
		assertTrue(file.exists());
		String other = "http://www.melrevex.com/images/articles/30101s.jpg";
		controller.pause();
		// While paused, the load is dropped and the view stays empty even after settling.
		assertNull(load(fetcher, other).getDrawable());
		controller.resume();
		assertTrue(load(fetcher, other).getDrawable() instanceof BitmapDrawable);
		controller.pause().stop().destroy();
		// The file outlives pause, stop and destroy.
		assertTrue(file.exists());
	}
}
