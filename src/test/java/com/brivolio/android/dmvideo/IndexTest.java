/*
 * Exercises the home tab. home builds MainActivity from launch(), takes the intent of the tab
 * host's current tab and builds an IndexActivity from it, keeping that intent in tab for later
 * rebuilds. rows flattens every category row into one string, and ROWS is the string the served
 * feed is expected to give. open checks that the next started activity is the detail page for a
 * given title. The refresh and offline tests use advance and setNetwork from the base class to
 * move time forward and change the network.
 */
package com.brivolio.android.dmvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class IndexTest extends AppTestBase {
	/**
	 * Set by home; offlineShowsSavedCopy copies it to rebuild the tab with different extras, so it
	 * holds a value only after home has run.
	 */
	private Intent tab;

	private IndexActivity home() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
		tab = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		return Robolectric.buildActivity(IndexActivity.class, tab).setup().get();
	}

	/**
	 * Only children containing a wrap_left view count as category rows, and the rest are skipped.
	 * Each row adds "header showAll firstTitle; ", so three rows give ROWS and a page without rows
	 * gives the empty string.
	 */
	private static String rows(Activity index) {
		ViewGroup content = (ViewGroup) index.findViewById(R.id.scroll_content);
		String s = "";
		for (int i = 0; i < content.getChildCount(); i++) {
			View row = content.getChildAt(i);
			if (row.findViewById(R.id.wrap_left) != null) {
				HorizontalListView list = (HorizontalListView) row.findViewById(R.id.list_view);
				s += ((TextView) row.findViewById(R.id.wrap_left)).getText() + " " + ((TextView) row.findViewById(R.id.wrap_right)).getText() + " "
						+ ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.video_title)).getText() + "; ";
			}
		}
		return s;
	}

	private static View row(Activity index, int i) {
		// Index i + 1 skips the first child of scroll_content: row(index, -1) is that first child,
		// which holds the focus pager, and row(index, 0) is the first category row.
		return ((ViewGroup) index.findViewById(R.id.scroll_content)).getChildAt(i + 1);
	}

	private static void open(Activity from, String app, String title) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(app, intent.getStringExtra("app_name"));
		assertEquals(title, intent.getStringExtra("title"));
	}

	/**
	 * The count in each show-all label matches the data: the second row's horizontal list is
	 * asserted to hold 3 titles.
	 */
	private static final String ROWS = "热门连载 显示全部(14) 星海少年; 经典完结 显示全部(3) 山海奇谭; 剧场电影 显示全部(2) 城市之光; ";

	@Test // Home: focus pictures and category rows from the feed; a title opens its detail page
	public void feedShowsFocusAndRows() throws Exception {
		IndexActivity index = home();
		// Two children here are the two focus pictures the feed supplies.
		assertEquals(2, ((ViewGroup) index.findViewById(R.drawable.all_clear)).getChildCount());
		assertEquals(ROWS, rows(index));
		HorizontalListView list = (HorizontalListView) row(index, 1).findViewById(R.id.list_view);
		assertEquals(3, list.getAdapter().getCount());
		// Position 1 of the second row's list is that category's second title, and it must start
		// the detail page for that title.
		list.performItemClick(list.getChildAt(1), 1, 1);
		open(index, "sanguo", "三国小将");
	}

	@Test // Home: a focus picture without url opens its detail page, one with a url opens the address
	public void focusPictureOpensDetailOrAddress() throws Exception {
		IndexActivity index = home();
		ViewPager pager = (ViewPager) ((ViewGroup) row(index, -1)).getChildAt(0);
		// Focus pages are found by their position tag: tag 0 opens a detail page, and tag 1 starts
		// an ACTION_VIEW intent with its address.
		pager.findViewWithTag(0).performClick();
		open(index, "xinghai", "星海少年 第一季");
		pager.findViewWithTag(1).performClick();
		Intent view = shadowOf(index).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://localhost:18080/dmvideo/page/news.html"), view.getData());
	}

	@Test // Home: "show all" opens the category list, the history and search buttons their pages
	public void buttonsOpenListHistoryAndSearch() throws Exception {
		IndexActivity index = home();
		row(index, 2).findViewById(R.id.wrap_right).performClick();
		Intent list = shadowOf(index).getNextStartedActivity();
		assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
		// cid 3 and the header come from the third category row; the default 0 would mean the
		// extra was missing.
		assertEquals(3, list.getIntExtra("cid", 0));
		assertEquals("剧场电影", list.getStringExtra("name"));
		index.findViewById(R.id.index_history).performClick();
		assertEquals(PlayHistoryActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		index.findViewById(R.id.index_search).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
	}

	@Test // Home: refresh reloads the rows with its toast; a second tap within 6 s does nothing
	public void refreshReloadsOncePerSixSeconds() throws Exception {
		final IndexActivity index = home();
		index.findViewById(R.id.index_refresh).performClick();
		assertEquals("正在刷新...", ShadowToast.getTextOfLatestToast());
		// Right after the tap the rows are cleared, so rows stays empty until the reload fills
		// them.
		assertEquals("", rows(index));
		// 5900 ms here plus 100 ms below make up the 6 s window: the tap at 5900 ms adds no toast
		// and changes nothing, and the one at 6000 ms shows a toast again.
		advance(5900);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(index).equals(ROWS);
			}
		});
		int toasts = ShadowToast.shownToastCount();
		index.findViewById(R.id.index_refresh).performClick();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(ROWS, rows(index));
		advance(100);
		index.findViewById(R.id.index_refresh).performClick();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(index).equals(ROWS);
			}
		});
	}

	@Test // Home: offline, refresh shows the copy an earlier visit saved in data/index_data
	public void offlineShowsSavedCopy() throws Exception {
		final IndexActivity online = home();
		online.findViewById(R.id.index_refresh).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(online).equals(ROWS);
			}
		});
		// The online refresh must leave the saved copy at data/index_data under the app file path
		// before the network is turned off.
		assertTrue(new File(UtilTools.getAppFilePath(ctx), "data/index_data").exists());
		setNetwork(-1);
		// A copy of the tab intent with an empty "data" extra is built while offline, and it
		// starts with no rows.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, new Intent(tab).putExtra("data", "")).setup().get();
		advance(0);
		assertEquals("", rows(index));
		// Offline, the refresh fills the rows from the saved copy; after advance(0) they must
		// already equal ROWS.
		index.findViewById(R.id.index_refresh).performClick();
		advance(0);
		assertEquals(ROWS, rows(index));
	}
}
