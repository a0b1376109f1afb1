/*
 * Robolectric tests of the settings screen, each opened through the main screen's "setting" tab
 * after that screen's own update dialog has appeared. Each test clicks a row and checks both the
 * "setting" (or "history") shared preferences and the row text or checkbox drawable. The quality
 * pickers, folder picker and update check are driven through the latest AlertDialog, so helpers
 * reset the dialog shadow first and then read whichever dialog the click created. The update tests
 * change ContentServer's version or stop it, and restore it in finally so later tests see version
 * 1.1 and a running server.
 */
package com.brivolio.android.dmvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

public class SettingActivityTest extends AppTestBase {

	@Test // 13: the mobile-network switch flips "network_setting" and its checkbox
	public void networkSwitch() throws Exception {
		SettingActivity s = open();
		View box = s.findViewById(R.id.network_setting);
		assertEquals(R.drawable.ic_checkbox3_off, shadowOf(box.getBackground()).getCreatedFromResId());
		box.performClick();
		assertTrue(prefs().getBoolean("network_setting", false));
		// Building a fresh activity without the tab intent shows that the switch state is read
		// back from preferences, not kept only in the old view.
		s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		box = s.findViewById(R.id.network_setting);
		assertEquals(R.drawable.ic_checkbox3_on, shadowOf(box.getBackground()).getCreatedFromResId());
		box.performClick();
		assertFalse(prefs().getBoolean("network_setting", true));
		assertEquals(R.drawable.ic_checkbox3_off, shadowOf(box.getBackground()).getCreatedFromResId());
	}

	@Test // 13: default play quality: 标清 stores 0, 超清 stores 2, the row shows the label
	public void playQuality() throws Exception {
		SettingActivity s = open();
		assertEquals("标清", text(s, R.id.default_play_qualit));
		// The three labels are listed as 超清, 高清, 标清, yet 标清 stores 0, so the stored value is 2
		// minus the list position: 标清 at position 2 gives 0, 超清 at 0 gives 2.
		choose(s, R.id.default_play_qualit_re, "标清", 2);
		assertEquals(0, prefs().getInt("play_qualit", -1));
		assertEquals("标清", text(s, R.id.default_play_qualit));
		choose(s, R.id.default_play_qualit_re, "超清", 2);
		assertEquals(2, prefs().getInt("play_qualit", -1));
		assertEquals("超清", text(s, R.id.default_play_qualit));
	}

	@Test // 13: default download quality: 超清 at first, a chosen 高清 is stored as 1 and shown again later
	public void downloadQuality() throws Exception {
		SettingActivity s = open();
		assertEquals("超清", text(s, R.id.default_down_qualit));
		// 高清 sits at position 1 and is stored as 2 - 1 = 1; the default 超清 is checked at position
		// 0.
		choose(s, R.id.default_down_qualit_re, "高清", 0);
		assertEquals(1, prefs().getInt("down_qualit", -1));
		assertEquals("高清", text(s, R.id.default_down_qualit));
		// A new activity must show the stored 高清 and keep the play quality at 标清, which proves the
		// two keys are independent.
		s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("高清", text(s, R.id.default_down_qualit));
		assertEquals("标清", text(s, R.id.default_play_qualit));
		// Expects position 1 checked, so the dialog preselects from the stored value and not only
		// from the default.
		choose(s, R.id.default_down_qualit_re, "高清", 1);
	}

	@Test // 13: download folder: after the confirm, the chosen card folder is stored and shown
	public void downloadFolder() throws Exception {
		SettingActivity s = open();
		changeFolder(s);
		String root = Environment.getExternalStorageDirectory().getPath();
		assertEquals(root, prefs().getString("downPath", null));
		assertEquals(root, text(s, R.id.default_down_path));
	}

	@Test // 13: after a folder change, 标清 as play quality is still stored as 0 and shown as 标清
	public void playQualityAfterFolderChange() throws Exception {
		SettingActivity s = open();
		changeFolder(s);
		choose(s, R.id.default_play_qualit_re, "标清", 2);
		assertEquals(0, prefs().getInt("play_qualit", -1));
		assertEquals("标清", text(s, R.id.default_play_qualit));
	}

	@Test // 13: about shows its text, its back button closes it
	public void about() throws Exception {
		SettingActivity s = open();
		s.findViewById(R.id.about_us).performClick();
		AboutActivity a = openNext(s, AboutActivity.class);
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(R.string.about_content), View.FIND_VIEWS_WITH_TEXT);
		assertTrue(found.get(0).isShown());
		a.findViewById(R.id.activity_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test // 13: update check: a newer server version offers the update, which opens the download page
	public void updateNewer() throws Exception {
		SettingActivity s = open();
		s.findViewById(R.id.update_version).performClick();
		// The first dialog after the click is the wait dialog; it is captured before the update
		// dialog replaces it as the latest one.
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(titled(s.getString(R.string.is_update)));
		assertFalse(wait.isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the browser start posted by the positive button run before
		// the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(s).getNextStartedActivity().getAction());
	}

	@Test // 13: update check: the same version toasts is_newest; without network no_network and no check
	public void updateSameVersionOrOffline() throws Exception {
		SettingActivity s = open();
		// Announcing 1.0 means the server reports the same version as the app, so no update is
		// offered.
		ContentServer.setVersion(1.0);
		try {
			s.findViewById(R.id.update_version).performClick();
			waitForToast(R.string.is_newest);
		} finally {
			ContentServer.setVersion(1.1);
		}
		// After the is_newest toast the latest dialog is still the wait dialog from this check,
		// which must already be closed.
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(wait.isShowing());
		setNetwork(-1);
		s.findViewById(R.id.update_version).performClick();
		assertEquals(s.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		// The same dialog object is still the latest, so the offline click opened no wait dialog
		// and started no check.
		assertSame(wait, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test // 13: update check with the server unreachable: the wait dialog closes and down_fail toasts
	public void updateFails() throws Exception {
		SettingActivity s = open();
		// With nothing listening, the request fails; start in finally brings the server back even
		// if the toast never comes.
		ContentServer.stop();
		try {
			s.findViewById(R.id.update_version).performClick();
			waitForToast(R.string.down_fail);
		} finally {
			ContentServer.start();
		}
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test // 13: clear history empties "play_list" and toasts
	public void clearHistory() throws Exception {
		// Seeds one entry so clearing is observable; commit writes synchronously before the
		// activity reads it.
		SharedPreferences history = ctx.getSharedPreferences("history", 0);
		history.edit().putString("play_list", "[{\"app_name\":\"a1\"}]").commit();
		SettingActivity s = open();
		s.findViewById(R.id.clear_play_history).performClick();
		// The key is expected to hold an empty string, not to be removed, since a removed key
		// would return the null default.
		assertEquals("", history.getString("play_list", null));
		assertEquals("清除播放历史成功", ShadowToast.getTextOfLatestToast());
	}

	/** The settings tab's screen, started from the main screen after its own version check. */
	private SettingActivity open() throws Exception {
		Intent start = new Intent(ctx, MainActivity.class).putExtra("data", "");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		waitFor(titled(main.getString(R.string.is_update)));
		ShadowAlertDialog.reset();
		TabHost.TabSpec tab = shadowOf(main.getTabHost()).getSpecByTag("setting");
		return Robolectric.buildActivity(SettingActivity.class, shadowOf(tab).getContentAsIntent()).setup().get();
	}

	/**
	 * A condition for waitFor: true once the latest dialog is showing with this title;
	 * String.valueOf turns a missing title into "null", which never matches.
	 */
	private static Callable<Boolean> titled(final String title) {
		return new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
			}
		};
	}

	/** Opens a quality row's dialog, checks its labels and checked item, picks the label. */
	private static void choose(SettingActivity s, int row, String label, int checked) {
		s.findViewById(row).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = d.getListView();
		String[] labels = { "超清", "高清", "标清" };
		for (int i = 0; i < 3; i++) {
			assertEquals(labels[i], list.getAdapter().getItem(i).toString());
		}
		assertEquals(checked, list.getCheckedItemPosition());
		shadowOf(d).clickOnItem(java.util.Arrays.asList(labels).indexOf(label));
		assertFalse(d.isShowing());
	}

	/**
	 * Confirms the alert_info_path prompt, idles the looper so the folder list appears, expects
	 * only the external storage root and picks it.
	 */
	private static void changeFolder(SettingActivity s) {
		s.findViewById(R.id.default_down_path_opt).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.alert_info_path), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dirs = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, dirs.getListView().getAdapter().getCount());
		assertEquals(Environment.getExternalStorageDirectory().getPath(), dirs.getListView().getAdapter().getItem(0).toString());
		shadowOf(dirs).clickOnItem(0);
	}

	/**
	 * The "setting" file the activity writes; mode 0 is private.
	 */
	private SharedPreferences prefs() {
		return ctx.getSharedPreferences("setting", 0);
	}

	private static String text(SettingActivity s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}
}
