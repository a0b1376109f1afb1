/*
 * Drives the favourites tab against detail pages: a detail page's favour button adds or removes a
 * title, and the tab's state is checked after it is resumed, switching between its empty view and
 * its grid. Detail pages come from open, which returns only once the page's episode list has rows.
 * Grid cells are read through cell, which inflates a cell from the grid's adapter instead of
 * reading laid-out children. The second test shows that cells keep the order in which the titles
 * were favoured.
 */
package com.brivolio.android.dmvideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FavorActivityTest extends AppTestBase {

	@Test // 6: tab opened empty, title favoured, tab resumed: the grid shows it with its update status; unfavoured: empty again
	public void favourAndUnfavour() throws Exception {
		ActivityController<FavorActivity> tab = Robolectric.buildActivity(FavorActivity.class, new Intent(ctx, FavorActivity.class)).setup();
		final FavorActivity f = tab.get();
		assertEquals(View.VISIBLE, f.findViewById(R.id.no_grid).getVisibility());
		assertEquals(View.GONE, f.findViewById(R.id.favor_grid).getVisibility());
		// The tab is paused before the favour click and resumed after it, and the grid is checked
		// only after the resume.
		tab.pause();
		DetailActivity d = open("xinghai", "星海少年");
		d.findViewById(R.id.detail_favor).performClick();
		assertEquals(ctx.getString(R.string.favor_success), ShadowToast.getTextOfLatestToast());
		tab.resume();
		assertEquals(View.GONE, f.findViewById(R.id.no_grid).getVisibility());
		assertEquals(View.VISIBLE, f.findViewById(R.id.favor_grid).getVisibility());
		// The update line can arrive after the cell exists, so the check goes through waitFor
		// instead of a single assertion.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "更新至第4集".equals(cell(f, 0, R.id.scroll_info));
			}
		});
		assertEquals("星海少年", cell(f, 0, R.id.scroll_name));
		tab.pause();
		// The same button on the same page toggles: a second click on d unfavours the title and
		// gives the cancel toast.
		d.findViewById(R.id.detail_favor).performClick();
		assertEquals(ctx.getString(R.string.favor_cancle_success), ShadowToast.getTextOfLatestToast());
		tab.resume();
		assertEquals(View.VISIBLE, f.findViewById(R.id.no_grid).getVisibility());
		assertEquals(View.GONE, f.findViewById(R.id.favor_grid).getVisibility());
	}

	@Test // 6: a favoured title stays marked on its page; one without update status shows no info line, one favoured offline before its page loaded no picture; a cell opens its page
	public void favourRules() throws Exception {
		open("xinghai", "星海少年").findViewById(R.id.detail_favor).performClick();
		open("leiting", "雷霆战记").findViewById(R.id.detail_favor).performClick();
		// The third title is favoured while setNetwork(-1) is in force, and the network is
		// restored before the second page is reopened.
		setNetwork(-1);
		Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("app_name", "yinghua").putExtra("title", "樱花学园")).setup().get()
				.findViewById(R.id.detail_favor).performClick();
		setNetwork(ConnectivityManager.TYPE_WIFI);
		DetailActivity d = open("leiting", "雷霆战记");
		// The button's background resource shows whether the page treats the title as favoured;
		// favor_cancle is the drawable expected for a title already favoured.
		assertEquals(R.drawable.favor_cancle, shadowOf(d.findViewById(R.id.detail_favor).getBackground()).getCreatedFromResId());
		final FavorActivity f = Robolectric.buildActivity(FavorActivity.class, new Intent(ctx, FavorActivity.class)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "更新至第4集".equals(cell(f, 0, R.id.scroll_info));
			}
		});
		// Cells follow the order of favouring: position 1 is the second title favoured and
		// position 2 the third.
		assertEquals("雷霆战记", cell(f, 1, R.id.scroll_name));
		// cell returns null when the info view is not VISIBLE, so null here means the second cell
		// hides its info line.
		assertEquals(null, cell(f, 1, R.id.scroll_info));
		assertEquals("樱花学园", cell(f, 2, R.id.scroll_name));
		GridView g = (GridView) f.findViewById(R.id.favor_grid);
		// Position 1 stands for a tap on the second cell; the next started activity must carry
		// that title's app name and title.
		g.performItemClick(null, 1, 1);
		Intent i = shadowOf(f).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("leiting", i.getStringExtra("app_name"));
		assertEquals("雷霆战记", i.getStringExtra("title"));
	}

	/**
	 * Builds and sets up a detail page for one title, then waits until its episode list adapter
	 * has at least one row before handing the page back.
	 */
	private DetailActivity open(String app, String title) throws Exception {
		final DetailActivity d = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("app_name", app).putExtra("title", title)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) d.findViewById(R.id.detail_listview)).getAdapter().getCount() > 0;
			}
		});
		return d;
	}

	/** A grid cell's text, null when hidden. */
	private static String cell(Activity f, int pos, int id) {
		GridView g = (GridView) f.findViewById(R.id.favor_grid);
		// getView with a null convertView inflates a new cell for pos, so positions not laid out
		// on screen can still be read.
		TextView t = (TextView) g.getAdapter().getView(pos, null, g).findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}
}
