/*
 * Robolectric tests of app start-up against ContentServer: the launcher fetches the feed, stores
 * the default download folder and hands the feed to the main screen's four tabs. Other tests cover
 * the player-engine install prompt, the version dialog shown only for a newer server version, and
 * the home tab's toast when the feed is empty. Several dialogs can be open at once, so dialogs are
 * found by title among all shown ones rather than by taking the latest.
 */
package com.brivolio.android.dmvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TabHost;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

public class StartTest extends AppTestBase {
	/**
	 * Returns the first shown AlertDialog with this title, or null when none has it.
	 */
	private static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	@Test // Start: the launcher opens the main screen with the server's feed and the four tabs in order
	public void startOpensMainWithFeedAndTabs() throws Exception {
		// Removing downPath makes the launch itself write the default folder that is checked next.
		ctx.getSharedPreferences("setting", 0).edit().remove("downPath").commit();
		Intent intent = launch();
		assertEquals(UtilTools.getSdcardPath(), ctx.getSharedPreferences("setting", 0).getString("downPath", ""));
		JSONObject feed = new JSONObject(intent.getStringExtra("data"));
		// Two focus entries and the first row's name come from the server's catalogue feed.
		assertEquals(2, feed.getJSONArray("focus").length());
		assertEquals("热门连载", feed.getJSONArray("list").getJSONObject(0).getString("name"));
		TabHost host = Robolectric.buildActivity(MainActivity.class, intent).setup().get().getTabHost();
		Class<?>[] tabs = { IndexActivity.class, CacheActivity.class, FavorActivity.class, SettingActivity.class };
		String[] tags = { "index", "cache", "favor", "setting" };
		// Walking from the last tab down leaves tab 0 current, so the check after the loop reads
		// the index tab's intent and expects it to carry the feed.
		for (int i = 3; i >= 0; i--) {
			host.setCurrentTab(i);
			TabHost.TabSpec spec = shadowOf(host).getCurrentTabSpec();
			assertEquals(tags[i], spec.getTag());
			assertEquals(tabs[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		assertEquals(intent.getStringExtra("data"), shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent().getStringExtra("data"));
	}

	@Test // Start: without the player engine, the prompt copies res/raw/player to the app folder and opens the installer
	public void missingEngineInstallsPlayer() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
		// The install prompt is found by title because the update dialog may be shown at the same
		// time.
		dialog("立即安装高清播放组件").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		advance(0);
		File file = new File(UtilTools.getAppFilePath(ctx), "player");
		byte[] raw = UtilTools.read(ctx.getResources().openRawResource(R.raw.player));
		// The copied file must match the raw resource byte for byte.
		assertArrayEquals(raw, Files.readAllBytes(file.toPath()));
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(file), install.getData());
	}

	@Test // Start: a newer server version brings the update dialog, the same version none
	public void newerVersionBringsUpdateDialog() throws Exception {
		Intent intent = launch();
		ContentServer.setVersion(1.0);
		try {
			Robolectric.buildActivity(MainActivity.class, intent).setup();
			// Absence cannot be awaited, so the test polls 50 times at 20 ms, about one second,
			// and then expects no update dialog.
			for (int i = 0; i < 50; i++) {
				advance(20);
				Thread.sleep(20);
			}
			assertNull(dialog(ctx.getString(R.string.is_update)));
		} finally {
			ContentServer.setVersion(1.1);
		}
		// With 1.1 restored, a fresh main screen on the same intent must show the dialog.
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialog(ctx.getString(R.string.is_update)) != null;
			}
		});
	}

	@Test // Start: with no feed (server unreachable) the home page shows the network toast, by network state
	public void emptyFeedShowsNetworkToast() throws Exception {
		// An empty data extra is the launch without a feed.
		Intent intent = new Intent(ctx, MainActivity.class).putExtra("data", "");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		assertEquals("", tab.getStringExtra("data"));
		// Each IndexActivity is built from the first tab's intent, so both runs see the empty
		// feed; only the network state differs, giving network_timeout and then no_network.
		Robolectric.buildActivity(IndexActivity.class, tab).setup();
		advance(0);
		assertEquals(ctx.getString(R.string.network_timeout), ShadowToast.getTextOfLatestToast());
		setNetwork(-1);
		Robolectric.buildActivity(IndexActivity.class, tab).setup();
		advance(0);
		assertEquals(ctx.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
	}
}
