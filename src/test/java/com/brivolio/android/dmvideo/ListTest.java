/*
 * Tests the category list screen against the ContentServer. open builds ListActivity for a
 * category id; count waits until the grid's adapter holds n items and the grid has laid-out
 * children; pull sends a down, move and up sequence to the pull-to-refresh view and then advances
 * time; title reads one cell's name. The paging test also reads the activity's private handler
 * field by reflection to see when the worker has posted page 2. The error test swaps the server's
 * raw list answer and restores it in a finally block.
 */
package com.brivolio.android.dmvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

public class ListTest extends AppTestBase {
	private ListActivity open(int cid) {
		// The name extra is always the first category's header, whatever cid is passed, and the
		// screen title is checked against it.
		Intent intent = new Intent(ctx, ListActivity.class).putExtra("cid", cid).putExtra("name", "热门连载");
		return Robolectric.buildActivity(ListActivity.class, intent).setup().get();
	}

	private static void count(final GridView grid, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == n && grid.getChildCount() > 0;
			}
		});
	}

	private static void pull(View view, int d, long ms) {
		// All three events share the down time t and start at (100, 300). The move and the up are
		// shifted vertically by d, so a negative d drags up and a positive d drags down. Time is
		// advanced by ms after the up event.
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, 300 + (i > 0 ? d : 0), 0));
		}
		advance(ms);
	}

	private static String title(GridView grid, int i) {
		return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.scroll_name)).getText().toString();
	}

	@Test // Category list: page 1, pull-up adds page 2 (on the UI thread, not while the worker parses it), pull-down reloads page 1, a title opens its detail
	public void pagesRefreshAndOpenDetail() throws Exception {
		ListActivity list = open(1);
		GridView grid = (GridView) list.findViewById(R.id.list_grid);
		View pull = list.findViewById(R.id.main_pull_refresh_view);
		assertEquals("热门连载", ((TextView) list.findViewById(R.id.activity_title)).getText().toString());
		count(grid, 10);
		assertEquals("星海少年", title(grid, 0));
		// Selecting the last of the 10 items puts the grid at its end before the upward pull, just
		// as selection 0 later comes before the pull-down.
		grid.setSelection(9);
		advance(100);
		pull(pull, -1000, 999);
		// the UI thread runs up to the footer's load, which starts the worker; page 2 then waits for the UI thread
		TextView footer = (TextView) list.findViewById(R.id.pull_to_load_text);
		// runOneTask steps the main looper one task at a time, and only while the footer shows the
		// refreshing label.
		while (footer.getText().toString().equals(list.getString(R.string.pull_to_refresh_footer_refreshing_label))) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		Field f = ListActivity.class.getDeclaredField("handler");
		f.setAccessible(true);
		Handler h = (Handler) f.get(list);
		// Waits up to 20 s of real time for a what=0 message on the handler. The count still being
		// 10 afterwards shows that the new items are added only when the UI thread handles that
		// message.
		for (long end = System.currentTimeMillis() + 20000; !h.hasMessages(0) && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		assertEquals(10, grid.getAdapter().getCount());
		count(grid, 14);
		assertEquals("热血少年", title(grid, 13));
		grid.setSelection(0);
		advance(100);
		// A 1000 px pull down from the top, followed by 1000 ms, reloads page 1 and brings the
		// count back from 14 to 10.
		pull(pull, 1000, 1000);
		count(grid, 10);
		assertEquals("星海少年", title(grid, 0));
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("leiting", detail.getStringExtra("app_name"));
		assertEquals("雷霆战记", detail.getStringExtra("title"));
	}

	@Test // Category list: an unknown category or an empty one shows data_over alone, a broken answer the network toast, and the dialog goes; no network its toast
	public void unknownCategoryAndOfflineShowToasts() throws Exception {
		// The three answers go with the toasts below, case by case: null with the unknown cid 99,
		// an empty result array, and a JSON body cut off partway. The null passed to setRaw is the
		// same value the finally block uses to restore the list answer.
		String[] answers = { null, "{\"error_code\":0,\"result\":[]}", "{\"error_code\":0,\"result\":[{\"id\":1," };
		int[] toasts = { R.string.data_over, R.string.data_over, R.string.network_timeout };
		try {
			for (int i = 0; i < 3; i++) {
				// Resetting before each case makes shownToastCount cover only that case, so
				// exactly one toast is allowed for each.
				ShadowToast.reset();
				ContentServer.setRaw("list", answers[i]);
				open(i == 0 ? 99 : 1);
				waitForToast(toasts[i]);
				assertEquals(1, ShadowToast.shownToastCount());
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
			}
		} finally {
			ContentServer.setRaw("list", null);
		}
		setNetwork(-1);
		open(1);
		assertEquals(ctx.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
	}
}
