/*
 * Covers app start and catalogue sync. This includes the splash screen routing to init or main,
 * the first-run import, syncs against a stub server, offline mode and the about-article repair.
 * Helpers build activities, settle background work, advance the main looper clock, and read the
 * ORM database and preferences through the app singleton. Two tests steer the stub server through
 * the stub.fail and stub.empty system properties. They clear these in finally so later tests start
 * without them.
 */
package com.melrevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.melrevex.android.activities.InitActivity_;
import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.activities.SplashActivity_;
import com.melrevex.android.database.OrmLiteHelper;
import com.melrevex.android.model.Article;
import com.melrevex.android.model.Category;
import com.melrevex.android.model.Section;
import com.melrevex.android.model.SectionsResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

public class LaunchAndSyncTest extends AppTestBase {

	@Test
	public void launchShowsVersionThenOpensInitOnFirstRunAndMainAfter() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
				((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
		settle();
		// Nothing has started yet; routing waits for 2 seconds of looper time.
		assertNull(shadowOf(app).getNextStartedActivity());
		idle(2000);
		// First run routes to InitActivity and finishes the splash.
		assertEquals(InitActivity_.class.getName(), next());
		assertTrue(splash.isFinishing());
		// Once the first-run flag is cleared, a launch goes to MainActivity instead.
		prefs().isFirstRun().put(false);
		assertEquals(MainActivity_.class.getName(), launch());
	}

	@Test
	public void firstRunImportStoresAssetsAndOpensMain() throws Exception {
		Activity init = Robolectric.buildActivity(InitActivity_.class).setup().get();
		settle();
		// The import gives the about article the ABOUT_SECTION href and leaves section 19
		// unfavorited.
		assertEquals(Section.ABOUT_SECTION, art(29971).getHref());
		assertFalse(sec(19).isFavorite());
		assertFalse(prefs().isFirstRun().get());
		assertEquals(MainActivity_.class.getName(), next());
		assertTrue(init.isFinishing());
	}

	@Test
	public void syncStoresCatalogueAndRefreshFetchesWhatIsMissing() throws Exception {
		MainActivity_ main = main();
		assertEquals(View.GONE, main.findViewById(R.id.vg_overlay).getVisibility());
		// After sync: 3 sections in the menu, 16 articles and 3 featured.
		assertEquals(3, menuSize(main));
		assertEquals(16, db().getArticleDao().countOf());
		assertEquals(3, main.getFeaturedArticles().size());
		// The ib_ab_left tap refreshes and fetches the deleted 30108 again, with featured and menu
		// counts unchanged.
		db().getArticleDao().deleteById(30108);
		main.findViewById(R.id.ib_ab_left).performClick();
		settle();
		assertNotNull(art(30108));
		assertEquals(3, main.getFeaturedArticles().size());
		assertEquals(3, menuSize(main));
	}

	@Test
	public void offlineShowsStoredSectionsAndTheOfflineLabel() throws Exception {
		Robolectric.buildActivity(InitActivity_.class).setup();
		settle();
		// InitActivity first stores data while online; with the network removed, main then works
		// from the store alone.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity_ main = main();
		idle(2000);
		assertEquals(1, db().getSectionDao().countOf());
		assertEquals(1, menuSize(main));
		View label = main.findViewById(R.id.tv_offline);
		assertEquals(View.VISIBLE, label.getVisibility());
		// The label is visible and fully in place, with translationY 0.
		assertEquals(0f, label.getTranslationY(), 0f);
		main.highlightOffline();
		idle(250);
		// Within 250 ms the highlight moves the label's background off overlay_bg.
		assertNotEquals(app.getResources().getColor(R.color.overlay_bg), ((ColorDrawable) label.getBackground()).getColor());
	}

	@Test
	public void failedSyncShowsAlert() throws Exception {
		// the stub server answers 503 on the path that stub.fail names
		System.setProperty("stub.fail", "getDB.php");
		try {
			MainActivity_ main = main();
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(alert.isShowing());
			assertEquals("Error", shadowOf(alert).getTitle());
			assertEquals(View.GONE, main.findViewById(R.id.vg_overlay).getVisibility());
			// A failed sync still hides the overlay and stores no sections.
			assertEquals(0, db().getSectionDao().countOf());
		} finally {
			System.clearProperty("stub.fail");
		}
	}

	// An answer without a featured list keeps the stored flags and still ends the sync with the sections shown.
	@Test
	public void emptyFeaturedAnswerStillShowsSections() throws Exception {
		System.setProperty("stub.empty", "getFeatured.php");
		try {
			MainActivity_ main = main();
			assertEquals(View.GONE, main.findViewById(R.id.vg_overlay).getVisibility());
			assertEquals(3, menuSize(main));
			assertEquals(0, main.getFeaturedArticles().size());
		} finally {
			System.clearProperty("stub.empty");
		}
	}

	@Test
	public void secondSyncFlagsOnlyNewerItemsAddsCountsAndKeepsLocalState() throws Exception {
		MainActivity_ main = main();
		assertFalse(art(30108).isNew());
		assertEquals(0, sec(11).getNewItems());
		// summary: 111 posts 30106, 112 (emptied) no article_id, 12 posts 30306, 19 posts 29971
		Dao<Article, Integer> arts = db().getArticleDao();
		// Deletes these so the next sync treats them as new, while 30106 and 30306 stay as already
		// known.
		arts.deleteIds(Arrays.asList(30107, 30108, 30307, 30308, 30204, 30205, 30206, 30207, 30208));
		Category c111 = cat(111);
		// Local counts, flags and order set before syncing, to check that new counts add to them
		// and the rest is kept.
		c111.setNewItems(1);
		c111.setFavorite(true);
		db().getCategoryDao().update(c111);
		Section s11 = sec(11);
		s11.setNewItems(1);
		db().getSectionDao().update(s11);
		Section s12 = sec(12);
		s12.setFavorite(true);
		s12.setOrder(7);
		db().getSectionDao().update(s12);
		Article stale = art(30106);
		// A stale featured flag that the sync must clear.
		stale.setFeatured(true);
		arts.update(stale);
		main.findViewById(R.id.ib_ab_left).performClick();
		settle();
		assertTrue(art(30108).isNew() && art(30107).isNew() && art(30308).isNew());
		assertFalse(art(30106).isNew() || art(30306).isNew());
		// 111 goes from 1 to 3 with 30107 and 30108; 112 gets 5 from 30204 to 30208. Section 11
		// goes from 1 to 1+2+5=8; section 12 gets 2 from 30307 and 30308.
		assertEquals(3, cat(111).getNewItems());
		assertTrue(cat(111).isFavorite());
		assertEquals(5, cat(112).getNewItems());
		assertEquals(8, sec(11).getNewItems());
		assertEquals(2, sec(12).getNewItems());
		assertTrue(sec(12).isFavorite());
		assertEquals(7, sec(12).getOrder());
		assertEquals(0, sec(19).getNewItems());
		assertFalse(art(30106).isFeatured());
		assertTrue(art(30108).isFeatured());
		// The featured flag moves to 30108, which also gets its featured-image URL.
		assertEquals("http://www.melrevex.com/images/featured/30108.jpg", art(30108).getImage());
	}

	@Test
	public void importFavoritesSectionsWithoutCategories() throws Exception {
		InitActivity_ init = Robolectric.buildActivity(InitActivity_.class).setup().get();
		settle();
		// Section 1 holds items directly and no categories, so it becomes a favorite; section 2,
		// which has a category, does not.
		init.addSectionsToDB(new ObjectMapper().readValue("{\"sections\":[{\"section_id\":1,\"items\":[{\"article_id\":5}]},"
				+ "{\"section_id\":2,\"categories\":[{\"category_id\":3,\"items\":[{\"article_id\":6}]}]}]}",
				SectionsResponse.class).getSections());
		settle();
		assertTrue(sec(1).isFavorite());
		assertFalse(sec(2).isFavorite());
		assertNotNull(cat(3));
		assertNotNull(art(5));
		assertNotNull(art(6));
	}

	@Test
	public void aboutRepairFillsABlankHrefOnce() throws Exception {
		// Stores an about article whose href is a single space.
		Article about = new ObjectMapper().readValue("{\"article_id\":29971,\"href\":\" \"}", Article.class);
		db().getArticleDao().create(about);
		launch();
		// The launch fills both the href and the body, which is over 1000 characters.
		assertEquals(Section.ABOUT_SECTION, art(29971).getHref());
		assertTrue(art(29971).getBody().length() > 1000);
		about.setHref("");
		db().getArticleDao().update(about);
		launch();
		// A second launch leaves an empty href alone, because the repair is recorded as done.
		assertEquals("", art(29971).getHref());
		// With the done flag cleared, the next launch acts on the article again even though its
		// href is "x", and afterwards its title is null.
		prefs().isAboutBugDone().put(false);
		about.setHref("x");
		db().getArticleDao().update(about);
		launch();
		assertNull(art(29971).getTitle());
	}

	private String launch() {
		// Splash, settle, then 2 seconds of looper time, returning the class of the activity it
		// started.
		Robolectric.buildActivity(SplashActivity_.class).setup();
		settle();
		idle(2000);
		return next();
	}

	private MainActivity_ main() {
		MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
		settle();
		return main;
	}

	private int menuSize(Activity main) {
		return ((ListView) main.findViewById(R.id.lv_menu)).getAdapter().getCount();
	}

	private void idle(long ms) {
		// Advances the main looper's clock and runs whatever becomes due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String next() {
		// Takes the next started intent off Robolectric's list, so each call sees a newer start.
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	private OrmLiteHelper db() {
		return MelreVexApp_.get().getOrmHelper();
	}

	private MelreVexPrefs_ prefs() {
		return MelreVexApp_.get().getPrefs();
	}

	private Article art(int id) throws Exception {
		return db().getArticleDao().queryForId(id);
	}

	private Section sec(int id) throws Exception {
		return db().getSectionDao().queryForId(id);
	}

	private Category cat(int id) throws Exception {
		return db().getCategoryDao().queryForId(id);
	}
}
