/*
 * Checks play history as stored under "play_list" in the "history" shared preferences and as shown
 * by PlayHistoryActivity. Entries come either from playing episodes on a detail page through play,
 * which confirms the dialog and waits until the stored JSON array reaches the expected length, or
 * from running AddPlayHistory directly. row joins a history row's title, label and
 * season-plus-episode text. none builds the screen anew and returns the visibility of its empty
 * view after checking that the list is visible exactly when that view is hidden.
 */
package com.brivolio.android.dmvideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

public class PlayHistoryActivityTest extends AppTestBase {

	@Test // 12: episodes played on the detail page are listed newest first on the history screen of the home page; a row opens the episode actions
	public void history() throws Exception {
		final DetailActivity d = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("app_name", "xinghai").putExtra("title", "星海少年")).setup().get();
		final ListView lv = (ListView) d.findViewById(R.id.detail_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() > 0;
			}
		});
		// Positions 0 and then 2 are played, so history holds the third episode first and the
		// first episode second; the counts 1 and 2 make each play wait for its own entry.
		play(lv, 0, 1);
		play(lv, 2, 2);
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, new Intent().putExtra("data", "")).setup().get();
		index.findViewById(R.id.index_history).performClick();
		PlayHistoryActivity h = openNext(index, PlayHistoryActivity.class);
		// Row 0, the newest entry, carries the last-played label, and older rows carry the
		// play-time label.
		assertEquals("星海少年 上次播放 第一季: 第3集", row(h, 0));
		assertEquals("星海少年 播放时间 第一季: 第1集", row(h, 1));
		shadowOf((ListView) h.findViewById(R.id.history_list)).performItemClick(0);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("第3集", shadowOf(dlg).getTitle());
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative button starts playback, and the started intent carries the episode's m3u8
		// address under ContentServer.HOST.
		assertEquals(ContentServer.HOST + "media/113/abs.m3u8", shadowOf(h).getNextStartedActivity().getStringExtra("intent_string"));
	}

	@Test // 12: at most 100 entries are kept, newest first
	public void atMost100() throws Exception {
		// Entries with ids 1 to 101 are added oldest first. With the limit of 100 the first one
		// drops out, so row 0 is episode 101 and row 99 is episode 2.
		for (int i = 1; i <= 101; i++) {
			new AddPlayHistory(ctx, i, 11, "第" + i + "集", "第一季", "星海少年", "xinghai", "", "", "").run();
		}
		PlayHistoryActivity h = Robolectric.buildActivity(PlayHistoryActivity.class).setup().get();
		assertEquals(100, ((ListView) h.findViewById(R.id.history_list)).getAdapter().getCount());
		assertEquals("星海少年 上次播放 第一季: 第101集", row(h, 0));
		assertEquals("星海少年 播放时间 第一季: 第2集", row(h, 99));
	}

	@Test // 12: no history shows history_none; settings' clear_play_history empties it again
	public void emptyAndCleared() throws Exception {
		assertEquals(View.VISIBLE, none());
		// AddPlayHistory is run on the test thread, so the entry is stored before none builds the
		// next screen.
		new AddPlayHistory(ctx, 111, 11, "第1集", "第一季", "星海少年", "xinghai", "", "", "").run();
		assertEquals(View.GONE, none());
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, new Intent(ctx, SettingActivity.class)).setup().get();
		s.findViewById(R.id.clear_play_history).performClick();
		assertEquals("清除播放历史成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, none());
	}

	private void play(ListView lv, int pos, final int count) throws Exception {
		shadowOf(lv).performItemClick(pos);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String s = ctx.getSharedPreferences("history", 0).getString("play_list", "");
				// An empty string means nothing is stored yet; otherwise the stored JSON array
				// must hold exactly count entries.
				return !"".equals(s) && new JSONArray(s).length() == count;
			}
		});
	}

	private int none() {
		Activity h = Robolectric.buildActivity(PlayHistoryActivity.class).setup().get();
		int none = h.findViewById(R.id.history_none).getVisibility();
		// Exactly one of history_none and history_list is visible, and the other must be GONE.
		assertEquals(none == View.VISIBLE ? View.GONE : View.VISIBLE, h.findViewById(R.id.history_list).getVisibility());
		return none;
	}

	private static String row(Activity h, int pos) {
		ListView lv = (ListView) h.findViewById(R.id.history_list);
		View v = lv.getAdapter().getView(pos, null, lv);
		return ((TextView) v.findViewById(R.id.history_title)).getText() + " " + ((TextView) v.findViewById(R.id.history_show)).getText() + " "
				+ ((TextView) v.findViewById(R.id.history_name)).getText();
	}
}
