/*
 * Robolectric tests for the cache screen (CacheActivity) and the cached list for one title
 * (CachedListActivity). The helper add writes a small file under external storage and a matching
 * row through DBOpenHelper.setVideoCache. Rows with status 1 appear on the left tab. Other
 * statuses appear on the right tab. Each test opens a screen, drives it with clicks, and checks
 * database statuses, files, labels and toasts. The settle method clears the activities' static
 * edit-mode fields after every test. Those fields outlive each activity instance and would
 * otherwise leak checked rows into the next test.
 */
package com.brivolio.android.dmvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.cyberplayer.sdk.BVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

public class CacheScreenTest extends AppTestBase {
	/**
	 * Base address of media served by the local test ContentServer on port 18080.
	 */
	private static final String M = "http://localhost:18080/media/";

	@After
	public void settle() throws Exception {
		// Nulling the checked collections and clearing the checkable flags makes each test's edit
		// mode start with nothing selected.
		CacheActivity.leftChecked = CacheActivity.rightChecked = null;
		CacheActivity.leftCheckable = CacheActivity.rightCheckable = false;
		CachedListActivity.isChecked = false;
		CachedListActivity.hasChecked = null;
	}

	/**
	 * Resolves a name inside dmvideo/cache on external storage, the same layout whose files the
	 * tests expect the app to delete.
	 */
	private static File file(String name) {
		return new File(Environment.getExternalStorageDirectory(), "dmvideo/cache/" + name);
	}

	private static File file(int vid) {
		// Vid 112 is the one m3u8 episode in these tests, so its cached item is the folder "112/".
		// Other vids map to a single file, for example file(121) is dmvideo/cache/121.mp4.
		return file(vid == 112 ? "112/" : vid + ".mp4");
	}

	private void add(int vid, int status, String title) throws Exception {
		// For the m3u8 episode a playlist is written inside the folder, so the folder exists
		// before the delete checks.
		File f = vid == 112 ? file("112/112.m3u8") : file(vid);
		f.getParentFile().mkdirs();
		// Three bytes are enough because the tests only check whether files exist.
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		// The episode name comes from the last digit, so 111 gives "第1集". Vid / 10 groups
		// episodes, giving 11 for 111 and 12 for 121. The size is the real length of the server's
		// mp4 for that vid. Type is 1 for the m3u8 folder and 2 for an mp4.
		DBOpenHelper.getInstance(ctx).setVideoCache(new Object[] { vid + "", "第" + vid % 10 + "集", M + vid + (vid == 112 ? "/index.m3u8" : ".mp4"),
				vid / 10, "第一季", ContentServer.media("/media/" + vid + ".mp4").length, status + "", vid == 112 ? 1 : 2, title, "xinghai" });
	}

	/**
	 * The "show" extra picks the starting tab: 0 for the cached list and 1 for the downloading
	 * list.
	 */
	private CacheActivity open(int show) {
		return Robolectric.buildActivity(CacheActivity.class, new Intent(ctx, CacheActivity.class).putExtra("show", show)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String row(ListView list, int pos, int id) {
		// getView with a null convertView builds a fresh row, so the test reads what the adapter
		// would show now, whatever the ListView has laid out.
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	private int status(int vid) {
		// Reads the status back from the database. A deleted row is expected to read as 0.
		return DBOpenHelper.getInstance(ctx).getVideoCacheStatus(vid);
	}

	/**
	 * Condition for waitFor, polled until the label matches. It is used when the screen updates
	 * only after background work.
	 */
	private Callable<Boolean> shows(final Activity a, final int id, final String s) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return s.equals(text(a, id));
			}
		};
	}

	// Job 10: cached groups on the left and downloads on the right, with their counts.
	@Test
	public void showsCachedAndDownloading() throws Exception {
		// Three status-1 rows under two titles plus one status-2 row. The left header counts 3
		// episodes, but the list groups them into 2 titles, with 2 episodes under the first.
		add(111, 1, "星海少年");
		add(112, 1, "星海少年");
		add(211, 1, "樱花学园");
		add(121, 2, "星海少年");
		CacheActivity c = open(0);
		assertEquals("已缓存(3)", text(c, R.id.has_cache_text));
		assertEquals("正在缓存(1)", text(c, R.id.caching_text));
		ListView left = (ListView) c.findViewById(R.id.has_cache_con);
		assertEquals(2, left.getAdapter().getCount());
		assertEquals("星海少年", row(left, 0, R.id.app_title));
		assertEquals("已缓存2集", row(left, 0, R.id.count));
		assertEquals("樱花学园", row(left, 1, R.id.app_title));
		// Switching tabs swaps which layout is visible.
		c.findViewById(R.id.caching).performClick();
		assertEquals(View.VISIBLE, c.findViewById(R.id.cache_right_layout).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.cache_left_layout).getVisibility());
		ListView right = (ListView) c.findViewById(R.id.caching_con);
		assertEquals(1, right.getAdapter().getCount());
		// The right row title joins the season name and the episode name.
		assertEquals("第一季 : 第1集", row(right, 0, R.id.cache_title));
		assertEquals("暂停", row(right, 0, R.id.cache_stat));
	}

	// Job 10: a tap pauses a waiting or running download and resumes a paused one, not on mobile without permission.
	@Test
	public void tapPausesAndResumes() throws Exception {
		// Mobile network without the "network_setting" permission, so a resume is refused below.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		add(121, 3, "星海少年");
		add(122, 4, "星海少年");
		CacheActivity c = open(1);
		ListView right = (ListView) c.findViewById(R.id.caching_con);
		// Row 1 is running (4) and row 0 is waiting (3). A single tap pauses each, so both end at
		// 2.
		right.performItemClick(null, 1, 1);
		right.performItemClick(null, 0, 0);
		assertEquals(2, status(121));
		assertEquals(2, status(122));
		assertEquals("暂停", row(right, 0, R.id.cache_stat));
		assertEquals("暂停", row(right, 1, R.id.cache_stat));
		// A third tap tries to resume the paused row. On mobile this only shows a toast and the
		// status stays 2.
		right.performItemClick(null, 0, 0);
		// The toast is posted to the main looper, so it appears only after the looper is idled.
		shadowOf(c.getMainLooper()).idle();
		assertEquals(c.getString(R.string.set_mobile_no_down), ShadowToast.getTextOfLatestToast());
		assertEquals(2, status(121));
		ctx.getSharedPreferences("setting", 0).edit().putBoolean("network_setting", true).commit();
		right.performItemClick(null, 0, 0);
		// The check is only "above 2" because the download may already have moved from waiting to
		// running.
		assertTrue(status(121) > 2);
		assertEquals("等待中", row(right, 0, R.id.cache_stat));
		// The download finishes against the test server, so the left header becomes (1). The right
		// header still shows (1) because 122 stays paused.
		waitFor(shows(c, R.id.has_cache_text, "已缓存(1)"));
		assertEquals(1, status(121));
		assertEquals("正在缓存(1)", text(c, R.id.caching_text));
	}

	// Job 10: the rate of the running download stops with the screen, however often the tab was reloaded.
	@Test
	public void rateStopsWithScreen() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		add(121, 4, "星海少年");
		// Snapshot of the threads taken before the screen exists, so only rate threads this screen
		// starts are judged.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<CacheActivity> a = Robolectric.buildActivity(CacheActivity.class, new Intent(ctx, CacheActivity.class).putExtra("show", 1)).setup();
		// Twenty tab reloads check that repeated reloading leaves no rate thread behind.
		for (int i = 0; i < 20; i++) {
			a.get().findViewById(R.id.caching).performClick();
		}
		a.pause();
		// Gives stopped threads time to exit before the scan.
		Thread.sleep(1500);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Fails for any RateThread that is new since the snapshot and still alive.
			assertFalse(t instanceof CacheActivity.RateThread && !before.contains(t));
		}
	}

	// Job 10: pause all and start all change every download, with a done toast.
	@Test
	public void pauseAllAndStartAll() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		add(121, 3, "星海少年");
		add(122, 2, "星海少年");
		CacheActivity c = open(1);
		c.findViewById(R.id.all_pause).performClick();
		assertEquals(2, status(121));
		assertEquals(2, status(122));
		// The done toast arrives on a delay, so scheduler time is advanced 800 ms first.
		advance(800);
		assertEquals("操作已完成", ShadowToast.getTextOfLatestToast());
		c.findViewById(R.id.all_start).performClick();
		assertEquals(3, status(121));
		assertEquals(3, status(122));
		ListView right = (ListView) c.findViewById(R.id.caching_con);
		// Row 1 is 122, which was paused before start all and is now waiting.
		assertEquals("等待中", row(right, 1, R.id.cache_stat));
	}

	// Job 10: clear all asks first, then removes every download row and its files.
	@Test
	public void clearAll() throws Exception {
		// One mp4 file and the m3u8 folder, so both file shapes are checked for removal.
		add(121, 2, "星海少年");
		add(112, 2, "星海少年");
		CacheActivity c = open(1);
		c.findViewById(R.id.all_clear).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要全部清除吗?", shadowOf(d).getTitle());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Once every row is gone, the header loses its count and shows the bare label.
		waitFor(shows(c, R.id.caching_text, "正在缓存"));
		// An empty filter counts every row.
		assertEquals(0, DBOpenHelper.getInstance(ctx).getCacheItemCount(""));
		assertFalse(file(121).exists());
		assertFalse(file(112).exists());
		c.findViewById(R.id.all_clear).performClick();
		// With nothing left, the button shows a toast instead of the confirm dialog.
		assertEquals("没有可操作的视频", ShadowToast.getTextOfLatestToast());
	}

	// Job 10: edit mode on each tab deletes only the checked rows, their files and a finished mp4's download log.
	@Test
	public void editDeletesOnBothTabs() throws Exception {
		add(111, 1, "星海少年");
		// A download log for 111, so the test can check that deleting the finished mp4 also clears
		// its log.
		DBOpenHelper.getInstance(ctx).saveLog(111, Collections.singletonMap(1, 3));
		add(211, 1, "樱花学园");
		add(121, 2, "星海少年");
		add(122, 2, "星海少年");
		CacheActivity c = open(0);
		c.findViewById(R.id.edit_cache).performClick();
		assertEquals(View.VISIBLE, c.findViewById(R.id.edit_bottom_left).getVisibility());
		((ListView) c.findViewById(R.id.has_cache_con)).performItemClick(null, 0, 0);
		shadowOf(c.getMainLooper()).idle();
		// Row 0 is the title group holding 111 only, since 121 and 122 are not finished. Deleting
		// it drops the left count from 2 to 1.
		c.findViewById(R.id.edit_bottom_left).performClick();
		waitFor(shows(c, R.id.has_cache_text, "已缓存(1)"));
		assertEquals(0, status(111));
		assertFalse(file(111).exists());
		assertTrue(DBOpenHelper.getInstance(ctx).getLogData(111).isEmpty());
		assertEquals(1, status(211));
		assertTrue(file(211).exists());
		c.findViewById(R.id.caching).performClick();
		c.findViewById(R.id.edit_cache).performClick();
		assertEquals(View.VISIBLE, c.findViewById(R.id.edit_bottom_right).getVisibility());
		((ListView) c.findViewById(R.id.caching_con)).performItemClick(null, 1, 1);
		shadowOf(c.getMainLooper()).idle();
		// Deletes only row 1, which is 122. Row 121 keeps its status of 2 and its file.
		c.findViewById(R.id.edit_bottom_right).performClick();
		waitFor(shows(c, R.id.caching_text, "正在缓存(1)"));
		assertEquals(0, status(122));
		assertFalse(file(122).exists());
		assertEquals(2, status(121));
		assertTrue(file(121).exists());
	}

	// Job 11: the cached list of a title plays an episode in the app's player, or in an outside one by setting.
	@Test
	public void cachedListPlays() throws Exception {
		add(111, 1, "星海少年");
		add(112, 1, "星海少年");
		CacheActivity c = open(0);
		((ListView) c.findViewById(R.id.has_cache_con)).performItemClick(null, 0, 0);
		CachedListActivity l = openNext(c, CachedListActivity.class);
		assertEquals("星海少年", text(l, R.id.head_title));
		ListView list = (ListView) l.findViewById(R.id.cached_list);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		PlayActivity p = openNext(l, PlayActivity.class);
		assertEquals(1, p.getIntent().getIntExtra("stat", 0));
		assertEquals("file://" + file(111).getPath(), p.getIntent().getStringExtra("intent_string"));
		BVideoView v = (BVideoView) ((android.view.ViewGroup) p.findViewById(R.id.view_holder)).getChildAt(0);
		assertEquals(file(111).getPath(), v.getVideoPath());
		assertEquals(View.GONE, p.findViewById(R.id.play_sharpness).getVisibility());
		// Player setting 1 sends the next episode to an outside player through ACTION_VIEW, with
		// type video/mp4 even for the m3u8 playlist.
		ctx.getSharedPreferences("setting", 0).edit().putInt("player", 1).commit();
		list.performItemClick(null, 1, 1);
		Intent i = shadowOf(l).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("file://" + file("112/112.m3u8").getPath(), i.getDataString());
		assertEquals("video/mp4", i.getType());
	}

	// Job 11: edit mode in the cached list deletes the checked episodes, their rows, their files and a finished mp4's download log.
	@Test
	public void cachedListDeletes() throws Exception {
		add(111, 1, "星海少年");
		add(112, 1, "星海少年");
		add(113, 1, "星海少年");
		DBOpenHelper.getInstance(ctx).saveLog(111, Collections.singletonMap(1, 3));
		// Opened directly with the app_title extra, without going through the cache screen.
		CachedListActivity l = Robolectric.buildActivity(CachedListActivity.class, new Intent(ctx, CachedListActivity.class).putExtra("app_title", "星海少年")).setup().get();
		l.findViewById(R.id.edit_cache).performClick();
		assertEquals(View.VISIBLE, l.findViewById(R.id.edit_bottom_detele).getVisibility());
		ListView list = (ListView) l.findViewById(R.id.cached_list);
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		l.findViewById(R.id.edit_bottom_detele).performClick();
		// The list shrinks right after the click, with no waitFor, so this deletion is checked
		// synchronously.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(0, status(112));
		assertFalse(file(112).exists());
		assertEquals(0, status(111));
		assertFalse(file(111).exists());
		assertTrue(DBOpenHelper.getInstance(ctx).getLogData(111).isEmpty());
		assertEquals(1, status(113));
		assertTrue(file(113).exists());
	}
}
