/*
 * Tests PlayActivity with the BVideoView player. play builds the activity for the first episode of
 * the first season, with normal, high and super addresses under M, and video takes the player view
 * placed in view_holder. Playback position is read from the "play_position" preferences, and the
 * season drawer's rows are checked through their background colour. Network type and free space
 * are set through the base class before the actions that depend on them.
 */
package com.brivolio.android.dmvideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.baidu.cyberplayer.sdk.BVideoView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PlayerTest extends AppTestBase {
	/**
	 * Base address for the media; every address this file passes or expects is built from it.
	 */
	private static final String M = "http://localhost:18080/media/";

	private ActivityController<PlayActivity> play() {
		// intent_string is the address opened at start; the three video_addr extras are the
		// normal, high and super choices that the quality menu and the cache button pick from.
		Intent i = new Intent(ctx, PlayActivity.class).putExtra("intent_string", M + "111.mp4").putExtra("videoQualit", 0).putExtra("stat", 0)
				.putExtra("vid", 111).putExtra("name", "第1集").putExtra("sid", 11).putExtra("app_name", "xinghai")
				.putExtra("season_name", "第一季").putExtra("app_name_title", "星海少年").putExtra("video_addr", M + "111.mp4")
				.putExtra("video_addr_high", M + "111-high.mp4").putExtra("video_addr_super", M + "111-super.mp4");
		return Robolectric.buildActivity(PlayActivity.class, i).setup();
	}

	private static BVideoView video(PlayActivity p) {
		// The player is looked up again each time because switching quality puts a new BVideoView
		// in view_holder.
		return (BVideoView) ((ViewGroup) p.findViewById(R.id.view_holder)).getChildAt(0);
	}

	private Callable<Boolean> listed(final PlayActivity p, final String history) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Ready once the drawer list has an adapter and the stored history contains the
				// given text; an empty text matches any stored value, including none at all.
				return ((ListView) p.findViewById(R.id.play_list_content)).getAdapter() != null
						&& ctx.getSharedPreferences("history", 0).getString("play_list", "").contains(history);
			}
		};
	}

	private static int rowColor(ListView list, int pos) {
		// Row backgrounds are ColorDrawables: the checked row uses play_list_checked and the
		// others use colour 0.
		return ((ColorDrawable) list.getAdapter().getView(pos, null, list).getBackground()).getColor();
	}

	// Job 8: plays the address; leaving and coming back resumes the position.
	@Test
	public void playsAndResumesPosition() {
		ActivityController<PlayActivity> c = play();
		assertEquals(M + "111.mp4", video(c.get()).getVideoPath());
		video(c.get()).seekTo(42000);
		c.pause();
		// The key play_0_111 matches videoQualit 0 and vid 111 in the intent built by play.
		assertEquals(42000, ctx.getSharedPreferences("play_position", 0).getInt("play_0_111", 0));
		c.resume();
		// Runs the queued main-looper work so the resumed player can be checked.
		shadowOf(c.get().getMainLooper()).idle();
		assertEquals(M + "111.mp4", video(c.get()).getVideoPath());
		assertEquals(42000, video(c.get()).getCurrentPosition());
	}

	// Job 8: quality menu switches to the high address at the same position and stops the old player; refused on mobile without permission.
	@Test
	public void switchesQuality() {
		PlayActivity p = play().get();
		video(p).seekTo(30000);
		p.findViewById(R.id.play_sharpness).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.menu_sharpness).getVisibility());
		// On a mobile network the high choice is refused with a toast, and the path stays on the
		// normal address.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		p.findViewById(R.id.video_high).performClick();
		assertEquals(p.getString(R.string.set_mobile_no_play_online), ShadowToast.getTextOfLatestToast());
		assertEquals(M + "111.mp4", video(p).getVideoPath());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		BVideoView old = video(p);
		p.findViewById(R.id.video_high).performClick();
		shadowOf(p.getMainLooper()).idle();
		assertEquals(M + "111-high.mp4", video(p).getVideoPath());
		assertEquals(30000, video(p).getCurrentPosition());
		// The old player's position dropping to 0 is how the test sees that it was stopped.
		assertEquals(0, old.getCurrentPosition()); // stopped
		assertEquals(View.GONE, p.findViewById(R.id.menu_sharpness).getVisibility());
		ImageButton sharpness = (ImageButton) p.findViewById(R.id.play_sharpness);
		// After the switch to high the sharpness icon is video_g; the episode switch later expects
		// video_b for the default quality.
		assertEquals(R.drawable.video_g, shadowOf(sharpness.getDrawable()).getCreatedFromResId());
	}

	// Job 8: an address with a stray % is played as it came, with no crash.
	@Test
	public void undecodableAddressPlays() {
		// The trailing % begins no valid escape, yet the path must equal the address exactly as
		// given.
		Intent i = play().getIntent().putExtra("intent_string", M + "111.mp4?t=50%");
		assertEquals(M + "111.mp4?t=50%", video(Robolectric.buildActivity(PlayActivity.class, i).setup().get()).getVideoPath());
	}

	// Job 8: the drawer lists the season; another row plays its address in the default quality, is marked and goes into the history.
	@Test
	public void drawerSwitchesEpisode() throws Exception {
		final PlayActivity p = play().get();
		waitFor(listed(p, ""));
		ListView list = (ListView) p.findViewById(R.id.play_list_content);
		// The season has 4 rows, and row 0, the episode now playing, is marked.
		assertEquals(4, list.getAdapter().getCount());
		int checked = p.getResources().getColor(R.color.play_list_checked);
		assertEquals(checked, rowColor(list, 0));
		setNetwork(-1);
		// Offline, choosing another row only shows a toast and keeps the current address.
		list.performItemClick(null, 1, 1);
		assertEquals(p.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertEquals(M + "111.mp4", video(p).getVideoPath());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		video(p).seekTo(7000);
		// Seeking to 7000 first shows that leaving an episode saves its position under play_0_111;
		// the new episode plays from M + "112/index.m3u8" and is waited for in the history as vid
		// 112.
		list.performItemClick(null, 1, 1);
		waitFor(listed(p, "\"vid\":112"));
		assertEquals(M + "112/index.m3u8", video(p).getVideoPath());
		assertEquals(7000, ctx.getSharedPreferences("play_position", 0).getInt("play_0_111", 0));
		// The list is looked up again after the switch before the row colours are read.
		list = (ListView) p.findViewById(R.id.play_list_content);
		assertEquals(checked, rowColor(list, 1));
		assertEquals(0, rowColor(list, 0));
		ImageButton sharpness = (ImageButton) p.findViewById(R.id.play_sharpness);
		assertEquals(R.drawable.video_b, shadowOf(sharpness.getDrawable()).getCreatedFromResId());
	}

	// Job 8: the cache button queues the episode in the download quality; a queued one only says so.
	@Test
	public void cachesFromPlayer() throws Exception {
		Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class).putExtra("data", "")).setup();
		PlayActivity p = play().get();
		p.findViewById(R.id.play_download).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the cache status for vid 111 reads 1; the stored address is then the
				// super one.
				return DBOpenHelper.getInstance(ctx).getVideoCacheStatus(111) == 1;
			}
		});
		assertEquals(M + "111-super.mp4", DBOpenHelper.getInstance(ctx).getCacheItem("where vid=111").get(0).get("addr"));
		assertEquals(p.getString(R.string.add_cache_over), ShadowToast.getTextOfLatestToast());
		// After 5 s a second tap on the already queued episode only shows the fixed toast text
		// asserted below.
		advance(5000);
		p.findViewById(R.id.play_download).performClick();
		assertEquals("已缓存", ShadowToast.getTextOfLatestToast());
	}

	// Job 8: caching from the player is refused with a dialog when the card is nearly full.
	@Test
	public void cacheRefusedWithoutSpace() {
		// 10L * 1000 * 1000 is 10,000,000 bytes free. The refusal dialog appears and
		// getCacheItemCount with an empty filter stays 0.
		setFreeSpace(10L * 1000 * 1000);
		PlayActivity p = play().get();
		p.findViewById(R.id.play_download).performClick();
		assertEquals(p.getString(R.string.no_space_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(0, DBOpenHelper.getInstance(ctx).getCacheItemCount(""));
	}

	// Job 8: a change to mobile pauses with a toast unless the setting allows mobile playing.
	@Test
	public void pausesOnMobileNetworkChange() {
		// With network_setting true the first broadcast shows no toast; after it is set to false
		// the second broadcast gives play_stop_net_change.
		ctx.getSharedPreferences("setting", 0).edit().putBoolean("network_setting", true).commit();
		PlayActivity p = play().get();
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		// The connectivity broadcast is sent by hand after setNetwork and is handled once the main
		// looper idles.
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(p.getMainLooper()).idle();
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		ctx.getSharedPreferences("setting", 0).edit().putBoolean("network_setting", false).commit();
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(p.getMainLooper()).idle();
		assertEquals(p.getString(R.string.play_stop_net_change), ShadowToast.getTextOfLatestToast());
	}
}
