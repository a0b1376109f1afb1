package com.brivolio.android.dmvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

/**
 * Shared set-up: the content server of stubs/server, and a phone with a mounted card, wifi and
 * free space. The app keeps singletons in static fields; they are dropped after each test, once the
 * download manager's thread has ended.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Context ctx;

	@BeforeClass
	public static void startServer() {
		ContentServer.start();
	}

	@Before
	public void setUpDevice() {
		ctx = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		setFreeSpace(1000L * 1000 * 1000);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// the download root, as StartActivity stores it on the first start
		ctx.getSharedPreferences("setting", 0).edit().putString("downPath", Environment.getExternalStorageDirectory().getPath()).commit();
	}

	@After
	public void dropSingletons() throws Exception {
		Field f = FileDownManage.class.getDeclaredField("instance");
		f.setAccessible(true);
		FileDownManage manage = (FileDownManage) f.get(null);
		if (manage != null) {
			if (manage.thread != null) {
				manage.thread.join(20000);
			}
			manage.stop();
			f.set(null, null);
		}
		f = DBOpenHelper.class.getDeclaredField("instance");
		f.setAccessible(true);
		DBOpenHelper db = (DBOpenHelper) f.get(null);
		if (db != null) {
			db.close();
			f.set(null, null);
		}
		CacheActivity.listRight = null;
		CacheActivity.cacheHandler = null;
		MainActivity.isLive = false;
	}

	/** Free bytes on the card, as StatFs reports them (4096-byte blocks). */
	protected void setFreeSpace(long bytes) {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, (int) (bytes / 4096), (int) (bytes / 4096));
	}

	/** The active network: ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or -1 for none. */
	protected void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Runs the main looper and sleeps until the condition holds; fails after 20 s. */
	protected static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper until the latest toast shows the string msg; fails after 20 s. */
	protected void waitForToast(final int msg) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ctx.getString(msg).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Lets delayed posts of the main looper run (e.g. postDelayed of one second). */
	protected static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the launcher and returns the intent it opens MainActivity with. */
	protected static Intent launch() throws Exception {
		final Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(start).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(start).getNextStartedActivity();
		if (!MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected MainActivity, got " + intent);
		}
		return intent;
	}

	/** Builds and shows the activity that from started last. */
	protected static <T extends Activity> T openNext(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + " to be started, got " + intent);
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
