package com.melrevex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.melrevex.android.service.DownloadService_;
import com.melrevex.android.service.MelreVexSpiceService;
import com.melrevex.stub.StubApiServer;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests and the start: the stub API server, the spice service and
 * DownloadService_ bound as Android would, started services run, background work waited on.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = AppTestBase.HostResultReceiver.class)
public abstract class AppTestBase {

	/** As on Android, a receiver with a handler gets its results through it (Robolectric calls at once). */
	@Implements(ResultReceiver.class)
	public static class HostResultReceiver {
		@RealObject
		private ResultReceiver real;

		@Implementation
		protected void send(int code, Bundle data) {
			Handler handler = ReflectionHelpers.getField(real, "mHandler");
			Runnable r = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
					ClassParameter.from(int.class, code), ClassParameter.from(Bundle.class, data));
			if (handler == null) {
				r.run();
			} else {
				handler.post(r);
			}
		}
	}

	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();
	private static final AtomicInteger PENDING = new AtomicInteger();

	protected Application app;
	protected DownloadService_ downloadService;

	@Before
	public void setUpHost() throws Exception {
		if (System.getProperty("stub.server") == null) {
			StubApiServer.start();
			System.setProperty("stub.server", "on");
		}
		BackgroundExecutor.setExecutor(r -> run(POOL, r));
		ShadowPausedAsyncTask.overrideExecutor(r -> run(SERIAL, r));
		// before the Application exists: its onCreate starts the SpiceManager, which binds at once
		register(MelreVexSpiceService.class, new SpiceService.SpiceServiceBinder(null) {
			private SpiceService service;

			@Override
			public synchronized SpiceService getSpiceService() {
				if (service == null) {
					service = Robolectric.buildService(MelreVexSpiceService.class).create().get();
				}
				return service;
			}
		});
		app = RuntimeEnvironment.getApplication();
		downloadService = Robolectric.buildService(DownloadService_.class).create().get();
		register(DownloadService_.class, downloadService.onBind(new Intent(app, DownloadService_.class)));
	}

	private static void run(ExecutorService on, Runnable r) {
		PENDING.incrementAndGet();
		on.execute(() -> {
			try {
				r.run();
			} finally {
				PENDING.decrementAndGet();
			}
		});
	}

	@After
	public void tearDownHost() {
		settle();
	}

	private void register(Class<?> service, IBinder binder) throws Exception {
		ShadowInstrumentation si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		Method m = ShadowInstrumentation.class.getDeclaredMethod("setComponentNameAndServiceForBindServiceForIntent",
				Intent.class, ComponentName.class, IBinder.class);
		m.setAccessible(true);
		ComponentName name = new ComponentName("com.melrevex.android", service.getName());
		m.invoke(si, new Intent().setComponent(name), name, binder);
	}

	/** Hands each intent that the app started for DownloadService_ to the running service. */
	protected void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (DownloadService_.class.getName().equals(intent.getComponent().getClassName())) {
				downloadService.onStartCommand(intent, 0, 1);
			}
		}
	}

	private boolean busy() {
		SpiceManager spice = MelreVexApp_.get().getSpiceManager();
		return PENDING.get() > 0 || spice.getPendingRequestCount() > 0 || spice.getRequestToLaunchCount() > 0
				|| !shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** Runs the main looper, started services and background work until all is quiet. */
	protected void settle() {
		waitUntil(() -> !busy());
	}

	/** Runs the main looper and the host's work until the condition holds (20 s at most). */
	protected void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			quiet = condition.getAsBoolean() ? quiet + 1 : 0;
			if (quiet >= 3) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		throw new AssertionError("timed out waiting for the app");
	}

	/** Measures and lays out the activity's window at 480x800, as a screen frame would. */
	protected static void layOut(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** Starts the activity that the app asked for last, as Android would. */
	protected <T extends Activity> T startNext(Class<T> expected) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}
}
