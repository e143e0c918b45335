/*
 * Walks the launch path step by step. It builds the launcher activity and lets the main looper run
 * through two simulated seconds. It passes through InitActivity_ only while the first-run
 * preference is still set. It then waits for MainActivity_'s overlay to hide and taps the right
 * action bar button. show captures each stop: it lays the decor view out at display size twice,
 * prints every visible non-empty text depth first, and saves a PNG named after the step.
 */
package com.melrevex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrevex.android.activities.InitActivity_;
import com.melrevex.android.activities.MainActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (not a test): `mvn test -Dtest=AppStart` runs the app from its launcher activity, as
 * Android would, against the stub API server, prints the texts of each screen it reaches and
 * writes a picture of it to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class is resolved by name from the launch intent, so the manifest's
		// launcher entry decides what starts.
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		show("splash", splash);
		settle();
		// Advances the paused main looper clock by two seconds, so messages posted with up to that
		// delay are handled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Read after the splash has run, because the first-run flag decides whether the init
		// screen comes next.
		if (MelreVexApp_.get().getPrefs().isFirstRun().get()) {
			Activity init = startNext(InitActivity_.class);
			show("init", init);
			settle();
		}
		MainActivity_ main = startNext(MainActivity_.class);
		// The home screen is captured only once the overlay is no longer visible.
		waitUntil(() -> main.findViewById(R.id.vg_overlay).getVisibility() != View.VISIBLE);
		show("home", main);
		main.findViewById(R.id.ib_ab_right).performClick();
		settle();
		show("menu", main);
	}

	private void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		int width = root.getResources().getDisplayMetrics().widthPixels;
		int height = root.getResources().getDisplayMetrics().heightPixels;
		for (int pass = 0; pass < 2; pass++) {
			// the pagers and lists make their pages and rows while laid out; images load after
			root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, width, height);
			settle();
			// A real wall-clock pause, letting work on other threads finish before the looper is
			// drained again.
			Thread.sleep(300);
			settle();
		}
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// try-with-resources closes the file even if compression throws.
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void printTexts(View view) {
		// isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
		// are skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
