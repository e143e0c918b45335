/*
 * Checks the article page opened from MainActivity_. Tapping a featured pager item fetches the
 * page and stores it; the article is then marked downloaded and not new, and section 12's counter
 * drops. A second visit made offline shows the same body. Other tests open the about entry from
 * the menu's last row, make the page request fail, and open an article from a notification intent.
 * main() builds the activity and calls settle(), so views and DAO rows are read only after loading
 * has finished.
 */
package com.melrevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melrevex.android.activities.InitActivity_;
import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.database.OrmLiteHelper;
import com.melrevex.android.model.Article;
import com.melrevex.android.service.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ArticlePageTest extends AppTestBase {

	/**
	 * The href the featured item opens; the page DAO stores the page under this key.
	 */
	private static final String HREF = "Article.aspx?ArticleID=30306";

	@Test
	public void articlePageIsFetchedStoredAndClearsTheNewFlag() throws Exception {
		MelreVexApp_.get().getPrefs().isFirstRun().put(false);
		MainActivity_ main = main(null);
		// Section 12 starts at 5 and drops to 4 once the article is read. forceListReloadId then
		// holds 30306.
		assertEquals(5, db().getSectionDao().queryForId(12).getNewItems());
		tapFeatured(main, "حقوق الجار");
		assertEquals("حقوق الجار", text(main, R.id.tv_article_title));
		assertTrue(text(main, R.id.tv_article_body).contains("والفقرة الثانية"));
		Article article = art(30306);
		assertTrue(article.isDownloaded());
		assertFalse(article.isNew());
		assertEquals(4, db().getSectionDao().queryForId(12).getNewItems());
		assertEquals(30306, MelreVexApp_.get().getPrefs().forceListReloadId().get());
		assertEquals("حقوق الجار", db().getPageDao().queryForId(HREF).getTitleFull());
		main.onBackPressed();
		settle();
		// Offline, the same tap must still show the body. The counter stays at 4, so a repeat
		// visit does not decrement it again.
		offline();
		tapFeatured(main, "حقوق الجار");
		assertTrue(text(main, R.id.tv_article_body).contains("والفقرة الثانية"));
		assertEquals(4, db().getSectionDao().queryForId(12).getNewItems());
	}

	@Test
	public void aboutArticleShowsItsOwnText() throws Exception {
		// InitActivity_ is run and settled first, and afterwards about article 29971 is found and
		// shown while offline.
		Robolectric.buildActivity(InitActivity_.class).setup();
		settle();
		offline();
		MainActivity_ main = main(null);
		main.findViewById(R.id.ib_ab_right).performClick();
		ListView menu = (ListView) main.findViewById(R.id.lv_menu);
		// The about entry is the menu's last row.
		menu.performItemClick(null, menu.getCount() - 1, 0);
		settle();
		Article about = art(29971);
		assertEquals(about.getTitle(), text(main, R.id.tv_article_title));
		assertEquals("تعريف بالداعية.", text(main, R.id.tv_article_body).trim());
	}

	@Test
	public void failedPageRequestShowsAlertAfterClearingCategoryCounters() throws Exception {
		MelreVexApp_.get().getPrefs().isFirstRun().put(false);
		MainActivity_ main = main(null);
		System.setProperty("stub.fail", "getPage.php");
		try {
			main.gotoArticle("Article.aspx?ArticleID=30106");
			// Waits for the alert itself rather than for quiet. The finally block clears stub.fail
			// even if the wait times out.
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			System.clearProperty("stub.fail");
		}
		assertEquals("Error Page Request", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(View.GONE, main.findViewById(R.id.vg_overlay).getVisibility());
		// After the failure, 30106 is neither new nor downloaded and nothing is stored under its
		// href. Category 111 and section 11 end at 4 and 9.
		assertFalse(art(30106).isNew() || art(30106).isDownloaded());
		assertNull(db().getPageDao().queryForId("Article.aspx?ArticleID=30106"));
		assertEquals(4, db().getCategoryDao().queryForId(111).getNewItems());
		assertEquals(9, db().getSectionDao().queryForId(11).getNewItems());
	}

	@Test
	public void notificationOpensDownloadedArticleOrShowsToast() throws Exception {
		Robolectric.buildActivity(InitActivity_.class).setup();
		settle();
		// The same intent is used twice. First, with 29971 not downloaded, only a toast appears.
		// After the row is updated to downloaded, the page opens.
		Intent intent = new Intent(app, MainActivity_.class).putExtra(DownloadService.EXTRA_ARTICLE_ID, 29971);
		main(intent);
		assertEquals(app.getString(R.string.article_not_downloaded), ShadowToast.getTextOfLatestToast());
		Article about = art(29971);
		about.setDownloaded(true);
		db().getArticleDao().update(about);
		MainActivity_ main = main(intent);
		assertEquals(about.getTitle(), text(main, R.id.tv_article_title));
	}

	private MainActivity_ main(Intent intent) {
		MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, intent).setup().get();
		settle();
		return main;
	}

	private void tapFeatured(Activity main, String title) {
		// The pager is measured at 480x300 before its children are searched. Every page whose
		// title matches gets its image clicked.
		ViewGroup pager = main.findViewById(R.id.vp_top_news);
		pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (title.equals(((TextView) page.findViewById(R.id.tv_title)).getText().toString())) {
				page.findViewById(R.id.iv_image).performClick();
			}
		}
		settle();
	}

	private void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private String text(Activity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private OrmLiteHelper db() {
		return MelreVexApp_.get().getOrmHelper();
	}

	private Article art(int id) throws Exception {
		return db().getArticleDao().queryForId(id);
	}
}
