/*
 * Tests the search screen. Each test gets a new SearchActivity from the field initializer. find
 * types a keyword, submits it, waits until search_util is gone, advances 100 ms and returns the
 * names of all result cells joined by spaces. Blank keywords and searches with no network are
 * submitted directly and checked through toasts, not through find.
 */
package com.brivolio.android.dmvideo;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTestBase {
	/**
	 * JUnit makes a new instance for each test, so each test starts from its own screen.
	 */
	private SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();

	private String find(String keyword) throws Exception {
		((EditText) search.findViewById(R.id.search_con)).setText(keyword);
		search.findViewById(R.id.search_submit).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return search.findViewById(R.id.search_util).getVisibility() == View.GONE;
			}
		});
		advance(100);
		GridView grid = (GridView) search.findViewById(R.id.search_list_result);
		String titles = "";
		// Every adapter position is read through getView, not only the laid-out cells, and the
		// last trailing space is trimmed away.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			titles += ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.scroll_name)).getText() + " ";
		}
		return titles.trim();
	}

	@Test // Search: a keyword shows the matching titles; a second search shows only its own
	public void keywordShowsOnlyItsMatches() throws Exception {
		// The second search replaces the first: its result holds only its own title.
		assertEquals("星海少年 机器人少年 热血少年", find("少年"));
		assertEquals("樱花学园", find("樱花"));
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_list_result).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.search_no_result).getVisibility());
	}

	@Test // Search: an empty keyword or no network shows its toast, a keyword with no match the no-result view
	public void emptyOfflineAndUnmatchedSearch() throws Exception {
		((EditText) search.findViewById(R.id.search_con)).setText("  ");
		search.findViewById(R.id.search_submit).performClick();
		assertEquals(ctx.getString(R.string.no_seach_text), ShadowToast.getTextOfLatestToast());
		setNetwork(-1);
		((EditText) search.findViewById(R.id.search_con)).setText("少年");
		search.findViewById(R.id.search_submit).performClick();
		assertEquals(ctx.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// With the network back, a keyword that matches nothing still finishes the search and
		// shows the no-result view in place of the grid.
		find("不存在的片名");
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_no_result).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.search_list_result).getVisibility());
	}
}
