/*
 * Tests DetailActivity against the xinghai and yinghua titles served by the local ContentServer.
 * When the network is off, the page falls back to a copy saved on external storage. The helper
 * open builds the page and waits until episodes appear. The helper season clicks a season button
 * and waits for the second season's two episodes. The helpers seasons and episodes flatten buttons
 * and rows into space-joined strings, so each check is a single string comparison.
 */
package com.brivolio.android.dmvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

public class DetailActivityTest extends AppTestBase {

	@Test // 5: info, counts, intro dialog, seasons, episodes; another season's episodes replace the list
	public void detailPage() throws Exception {
		final DetailActivity d = open();
		assertEquals("星海少年", text(d, R.id.detail_title));
		assertEquals("播放: 12034  收藏: 321", text(d, R.id.detail_count));
		// Each name is followed by a space, hence the trailing space.
		assertEquals("第一季 第二季 ", seasons(d));
		assertEquals("第1集 第2集 第3集 第4集 ", episodes(d));
		d.findViewById(R.id.introduc).performClick();
		View v = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("星海少年", text(v, R.id.intro_1));
		// The intro joins labelled fields with blank lines between them.
		assertEquals("出品:    2013\n\n播放: 12034\n\n主角:    林星 苏月\n\n类型:    冒险 科幻\n\n导演:    陈远", text(v, R.id.intro_2));
		assertEquals("少年驾驶旧飞船穿越星海，寻找失落的故乡。", text(v, R.id.intro_3));
		// Index 1 is the second season, and its two episodes replace the list.
		season(d, 1);
	}

	@Test // 5: offline, the copies cached by an earlier visit (detail and second season) are shown
	public void offlineCopy() throws Exception {
		season(open(), 1);
		// The earlier online visit left a copy of the detail under dmvideo/data.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "dmvideo/data/detail_xinghai").exists());
		// A network type of -1 means no connection.
		setNetwork(-1);
		DetailActivity d = open();
		assertEquals("播放: 12034  收藏: 321", text(d, R.id.detail_count));
		assertEquals("第1集 第2集 第3集 第4集 ", episodes(d));
		season(d, 1);
	}

	@Test // 5: without a cached copy, offline (none kept, or no card): no_network toast; online with an empty answer: network_timeout toast; loading dialog gone, nothing shown
	public void offlineNoCopy() throws Exception {
		setNetwork(-1);
		// Mounted storage holds no yinghua copy and removed storage has none at all. Both must end
		// the same way.
		for (String state : new String[] { Environment.MEDIA_MOUNTED, Environment.MEDIA_REMOVED }) {
			ShadowEnvironment.setExternalStorageState(state);
			// Resetting makes the latest toast belong to this round.
			ShadowToast.reset();
			DetailActivity d = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("app_name", "yinghua").putExtra("title", "樱花学园")).setup().get();
			// Idling runs the toast and the dialog dismissal posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(ctx.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("", seasons(d) + episodes(d));
		}
		setNetwork(ConnectivityManager.TYPE_WIFI);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The empty detail2 answer triggers the timeout path. The finally block restores it so
		// other tests get the normal response.
		ContentServer.setRaw("detail2", "");
		try {
			DetailActivity d = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("app_name", "yinghua").putExtra("title", "樱花学园")).setup().get();
			// The answer arrives in the background, so the test waits for the toast instead of
			// reading it at once.
			waitForToast(R.string.network_timeout);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("", seasons(d) + episodes(d));
		} finally {
			ContentServer.setRaw("detail2", null);
		}
	}

	private DetailActivity open() throws Exception {
		final DetailActivity d = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("app_name", "xinghai").putExtra("title", "星海少年")).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list starts empty and fills once the detail has loaded.
				return !"".equals(episodes(d));
			}
		});
		return d;
	}

	private void season(final DetailActivity d, int i) throws Exception {
		((ViewGroup) d.findViewById(R.id.detail_season)).getChildAt(i).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for exactly the two-episode list, so this helper fits only the second
				// season of xinghai.
				return episodes(d).equals("第1集 第2集 ");
			}
		});
	}

	private static String seasons(Activity a) {
		ViewGroup g = (ViewGroup) a.findViewById(R.id.detail_season);
		String s = "";
		for (int i = 0; i < g.getChildCount(); i++) {
			s += ((Button) g.getChildAt(i)).getText() + " ";
		}
		return s;
	}

	private static String episodes(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.detail_listview);
		String s = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// With a null convertView each row is built fresh, and the row itself is the TextView.
			s += ((TextView) lv.getAdapter().getView(i, null, lv)).getText() + " ";
		}
		return s;
	}

	private static String text(Activity a, int id) {
		// Reads through the decor view so that one text helper also serves dialog views.
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
