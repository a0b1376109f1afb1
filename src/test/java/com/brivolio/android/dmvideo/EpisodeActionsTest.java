/*
 * Tests the per-episode dialog shared by DetailActivity and PlayHistoryActivity. Its positive
 * button caches an episode or plays the cached copy. The negative button plays online in
 * PlayActivity or WebPlayActivity, and the neutral button hands the address to an outside player.
 * The helper screens builds both screens over the same four xinghai episodes, so a list position
 * names the same episode on each. The helper dialog taps a row, and press also clicks a button,
 * idles the main looper and returns the next started intent, or null. The tests vary the network
 * type, the free space and the "setting" preferences play_qualit and network_setting.
 */
package com.brivolio.android.dmvideo;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

public class EpisodeActionsTest extends AppTestBase {
	/**
	 * HOST is the local ContentServer's address prefix.
	 */
	private static final String MEDIA = ContentServer.HOST + "media/";
	private String cache;
	private DBOpenHelper db;

	@Before
	public void downPath() {
		// The folder where the app puts cached files, resolved in each test after the base setup.
		cache = Environment.getExternalStorageDirectory().getPath() + "/dmvideo/cache/";
		db = DBOpenHelper.getInstance(ctx);
	}

	@Test // 7: "加入缓存" queues the episode at the download quality and the manager caches it (mp4 from the detail page, m3u8 from history)
	public void addToCache() throws Exception {
		// The add-to-cache path needs the static handler, and no MainActivity is built here.
		MainActivity.mainHandler = new MainActivity.MainHandler(ctx);
		Activity[] s = screens();
		AlertDialog dlg = dialog(s[0], 0);
		assertEquals("加入缓存", dlg.getButton(BUTTON_POSITIVE).getText().toString());
		dlg.getButton(BUTTON_POSITIVE).performClick();
		waitForToast(R.string.add_cache_over);
		// Position 1 on the history screen is episode 112, the m3u8 one.
		press(s[1], 1, BUTTON_POSITIVE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return db.getVideoCacheStatus(111) == 1 && db.getVideoCacheStatus(112) == 1;
			}
		});
		// The cached file has the length of the 111-super mp4, so caching took the super address.
		assertEquals(ContentServer.media("/media/111-super.mp4").length, new File(cache + "111.mp4").length());
		assertEquals(true, new File(cache + "112/112.m3u8").exists());
		// Episode 112 has no super address, so the stored address falls back to the high one.
		assertEquals(MEDIA + "112-high/index.m3u8", db.getCacheItem("where vid=112").get(0).get("addr"));
	}

	@Test // 7: a cached episode plays its file (mp4 and m3u8 paths, stat 1); a queued one opens the cache screen
	public void cachedAndQueued() throws Exception {
		Activity[] s = screens();
		// The rows are row(vid, status, type). Here 111 is a cached mp4, 112 a cached m3u8 and 113
		// a queued episode with status 3.
		row(111, 1, 2);
		row(112, 1, 1);
		row(113, 3, 1);
		new File(cache).mkdirs();
		new File(cache + "111.mp4").createNewFile();
		for (Activity a : s) {
			assertEquals("已缓存，播放", dialog(a, 0).getButton(BUTTON_POSITIVE).getText().toString());
			Intent i = press(a, 0, BUTTON_POSITIVE);
			assertEquals(PlayActivity.class.getName(), i.getComponent().getClassName());
			assertEquals("file://" + cache + "111.mp4", i.getStringExtra("intent_string"));
			assertEquals(1, i.getIntExtra("stat", 0));
			assertEquals("file://" + cache + "112/112.m3u8", press(a, 1, BUTTON_POSITIVE).getStringExtra("intent_string"));
			assertEquals("已加入缓存", dialog(a, 2).getButton(BUTTON_POSITIVE).getText().toString());
			i = press(a, 2, BUTTON_POSITIVE);
			assertEquals(CacheActivity.class.getName(), i.getComponent().getClassName());
			// Show 1 opens the downloading tab of the cache screen.
			assertEquals(1, i.getIntExtra("show", 0));
		}
	}

	@Test // 7: online and third-party play use play_qualit, falling back to the next lower quality with an address
	public void playQuality() throws Exception {
		Activity[] s = screens();
		for (Activity a : s) {
			// With no play_qualit set, quality 0 uses the plain address.
			play(a, 0, MEDIA + "111.mp4", 0);
		}
		// Quality 2 gives super for 111, falls back to high (1) for 112 and to the plain address
		// (0) for 113.
		ctx.getSharedPreferences("setting", 0).edit().putInt("play_qualit", 2).commit();
		for (Activity a : s) {
			play(a, 0, MEDIA + "111-super.mp4", 2);
			play(a, 1, MEDIA + "112-high/index.m3u8", 1);
			play(a, 2, MEDIA + "113/abs.m3u8", 0);
			Intent i = press(a, 1, BUTTON_NEUTRAL);
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals("video/*", i.getType());
			assertEquals(MEDIA + "112-high/index.m3u8", i.getDataString());
		}
	}

	@Test // 7: a page address offers only online play, which opens WebPlayActivity and loads the page
	public void webPage() throws Exception {
		for (Activity a : screens()) {
			// Position 3 is episode 114, whose address is a web page, so only online play remains.
			AlertDialog dlg = dialog(a, 3);
			assertEquals(View.GONE, dlg.getButton(BUTTON_POSITIVE).getVisibility());
			assertEquals(View.GONE, dlg.getButton(BUTTON_NEUTRAL).getVisibility());
			Intent i = press(a, 3, BUTTON_NEGATIVE);
			assertEquals(ContentServer.HOST + "dmvideo/page/114.html", i.getStringExtra("url"));
			WebPlayActivity w = Robolectric.buildActivity(WebPlayActivity.class, i).setup().get();
			assertEquals(i.getStringExtra("url"), shadowOf((WebView) w.findViewById(R.id.web_view)).getLastLoadedUrl());
		}
	}

	@Test // 7: on mobile without "network_setting" nothing plays and caching only queues (status 2); offline: no_network
	public void networkRules() throws Exception {
		MainActivity.mainHandler = new MainActivity.MainHandler(ctx);
		Activity[] s = screens();
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		for (Activity a : s) {
			// A null intent means nothing was started.
			assertNull(press(a, 0, BUTTON_NEGATIVE));
			assertEquals(ctx.getString(R.string.set_mobile_no_play_online), ShadowToast.getTextOfLatestToast());
			assertNull(press(a, 0, BUTTON_NEUTRAL));
			assertEquals(ctx.getString(R.string.set_mobile_no_play_online), ShadowToast.getTextOfLatestToast());
		}
		// Caching is still accepted on mobile, but the row is only queued with status 2.
		press(s[1], 0, BUTTON_POSITIVE);
		waitForToast(R.string.add_cache_over);
		assertEquals(2, db.getVideoCacheStatus(111));
		// Granting network_setting lets online play run on mobile.
		ctx.getSharedPreferences("setting", 0).edit().putBoolean("network_setting", true).commit();
		play(s[0], 1, MEDIA + "112/index.m3u8", 0);
		setNetwork(-1);
		for (Activity a : s) {
			assertNull(press(a, 1, BUTTON_NEGATIVE));
			assertEquals(ctx.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test // 7: with too little space adding to cache shows no_space_title and stores no row
	public void noSpace() throws Exception {
		// A free space of 1000 is below what the episode needs.
		setFreeSpace(1000);
		for (Activity a : screens()) {
			press(a, 0, BUTTON_POSITIVE);
			assertEquals(ctx.getString(R.string.no_space_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		}
		// Gives any background insert time to land before checking that no row was stored.
		Thread.sleep(300);
		assertEquals(0, db.getCacheItemCount(""));
	}

	/** The detail page of xinghai, and the history screen holding its first season's episodes in the same order. */
	private Activity[] screens() throws Exception {
		final DetailActivity d = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("app_name", "xinghai").putExtra("title", "星海少年")).setup().get();
		final ListView lv = (ListView) d.findViewById(R.id.detail_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() > 0;
			}
		});
		// Inserting from position 3 down to 0 gives the history screen the page's order.
		for (int i = 3; i >= 0; i--) {
			Map<?, ?> e = (Map<?, ?>) lv.getAdapter().getItem(i);
			new AddPlayHistory(ctx, (Integer) e.get("id"), 11, (String) e.get("name"), "第一季", "星海少年", "xinghai", (String) e.get("video_addr"),
					(String) e.get("video_addr_high"), (String) e.get("video_addr_super")).run();
		}
		// The history screen is built after the inserts, so it loads all four entries.
		return new Activity[] { d, Robolectric.buildActivity(PlayHistoryActivity.class).setup().get() };
	}

	private void row(int vid, int status, int type) {
		// Size 1000, with status and type chosen per test.
		db.setVideoCache(new Object[] { vid + "", "第1集", MEDIA + vid + ".mp4", 11, "第一季", 1000, status + "", type, "星海少年", "xinghai" });
	}

	private static AlertDialog dialog(Activity a, int pos) {
		// The two screens use different list ids.
		ListView lv = (ListView) a.findViewById(a instanceof DetailActivity ? R.id.detail_listview : R.id.history_list);
		shadowOf(lv).performItemClick(pos);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Intent press(Activity a, int pos, int button) {
		dialog(a, pos).getButton(button).performClick();
		// Idling runs posted work, such as toasts, before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	private static void play(Activity a, int pos, String addr, int quality) {
		Intent i = press(a, pos, BUTTON_NEGATIVE);
		assertEquals(PlayActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(addr, i.getStringExtra("intent_string"));
		// The chosen quality travels as videoQualit, and stat 0 marks online play as opposed to 1
		// for a cached file.
		assertEquals(quality, i.getIntExtra("videoQualit", -1));
		assertEquals(0, i.getIntExtra("stat", -1));
	}
}
