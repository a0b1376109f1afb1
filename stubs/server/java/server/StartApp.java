/*
 * Drives the app in Robolectric against the local content server. It fakes a mounted external card
 * with free space and a connected wifi network, then builds each activity from the intent the
 * previous one recorded, because Robolectric only records started activities and does not launch
 * them. After idling the main looper it prints the home page rows and clicks the first title. It
 * then waits up to 100 pauses for that title's seasons and prints the seasons, the episodes and
 * any latest dialog or toast. Each pause advances the looper clock by 100 ms and also sleeps for
 * real 100 ms, so posted messages and other threads can both progress.
 */
package server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brivolio.android.dmvideo.DetailActivity;
import com.brivolio.android.dmvideo.HorizontalListView;
import com.brivolio.android.dmvideo.IndexActivity;
import com.brivolio.android.dmvideo.MainActivity;
import com.brivolio.android.dmvideo.R;
import com.brivolio.android.dmvideo.StartActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app on this machine as its users' phone would, in its host Robolectric, with the
 * replacement content server of stubs/server: a mounted card, wifi, free space, then the launcher
 * StartActivity. Prints the home page, and the seasons and episodes of the first title. Run on
 * demand: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ContentServer.start();
		Context ctx = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));

		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next(start)).setup().get();
		// Robolectric's TabHost starts no activity inside a tab: start the current tab's one.
		TabHost.TabSpec tab = shadowOf(main.getTabHost()).getCurrentTabSpec();
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, shadowOf(tab).getContentAsIntent()).setup().get();
		pause();

		System.out.println("== 首页");
		View points = index.findViewById(R.drawable.all_clear);
		System.out.println("焦点图: " + (points == null ? 0 : ((ViewGroup) points).getChildCount()));
		ViewGroup content = (ViewGroup) index.findViewById(R.id.scroll_content);
		HorizontalListView first = null;
		for (int i = 0; i < content.getChildCount(); i++) {
			Button name = (Button) content.getChildAt(i).findViewById(R.id.wrap_left);
			if (name != null) {
				Button all = (Button) content.getChildAt(i).findViewById(R.id.wrap_right);
				HorizontalListView row = (HorizontalListView) content.getChildAt(i).findViewById(R.id.list_view);
				StringBuilder b = new StringBuilder(name.getText() + " [" + all.getText() + "]:");
				for (int j = 0; j < row.getAdapter().getCount(); j++) {
					View v = row.getAdapter().getView(j, null, row);
					b.append(' ').append(((TextView) v.findViewById(R.id.video_title)).getText());
				}
				System.out.println(b);
				first = first == null ? row : first;
			}
		}
		dialogAndToast();

		if (first != null && first.getAdapter().getCount() > 0) {
			first.performItemClick(first.getAdapter().getView(0, null, first), 0, 0);
			Intent intent = next(index);
			System.out.println("== 详情页 " + intent.getStringExtra("title") + " (" + intent.getStringExtra("app_name") + ")");
			DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
			LinearLayout seasons = (LinearLayout) detail.findViewById(R.id.detail_season);
			ListView episodes = (ListView) detail.findViewById(R.id.detail_listview);
			for (int i = 0; i < 100 && seasons.getChildCount() == 0; i++) {
				pause();
			}
			StringBuilder b = new StringBuilder("季:");
			for (int i = 0; i < seasons.getChildCount(); i++) {
				b.append(' ').append(((Button) seasons.getChildAt(i)).getText());
			}
			System.out.println(b);
			Adapter adapter = episodes.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				Map<?, ?> e = (Map<?, ?>) adapter.getItem(i);
				System.out.println("  " + e.get("name") + "  " + e.get("video_addr"));
			}
			dialogAndToast();
		}
	}

	/** Runs the main looper (and its clock) until from starts an activity; at most 20 s. */
	private static Intent next(Activity from) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			pause();
		}
		throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
	}

	private static void pause() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(100);
	}

	private static void dialogAndToast() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("对话框: " + shadowOf(dialog).getTitle());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("提示: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
