package com.brivolio.android.dmvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

public class DownloadTest extends AppTestBase {
	private static final String M = "http://localhost:18080/media/";

	private MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class).putExtra("data", "")).setup().get();
	}

	private void cache(int vid, String addr) {
		new AddCacheUtil(ctx, vid, addr, vid / 10, "第一季", "星海少年", "第" + vid % 10 + "集", "xinghai").init();
	}

	private static File file(String name) {
		return new File(Environment.getExternalStorageDirectory(), "dmvideo/cache/" + name);
	}

	private static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	private Callable<Boolean> status(final int vid, final int s) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return DBOpenHelper.getInstance(ctx).getVideoCacheStatus(vid) == s;
			}
		};
	}

	private void toast(int msg) throws Exception {
		final int n = ShadowToast.shownToastCount();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > n;
			}
		});
		assertEquals(ctx.getString(msg), ShadowToast.getTextOfLatestToast());
	}

	private void row(int vid, int size, int status) {
		DBOpenHelper.getInstance(ctx).setVideoCache(new Object[] { vid + "", "第" + vid % 10 + "集", M + vid + ".mp4", 12, "第二季", size, status + "", 2, "星海少年", "xinghai" });
	}

	// Job 9: an mp4 episode downloads whole in its ranged threads and ends cached, also from a server that ignores Range.
	@Test
	public void downloadsMp4() throws Exception {
		main();
		cache(111, M + "111.mp4");
		toast(R.string.add_cache_over);
		waitFor(status(111, 1));
		assertArrayEquals(ContentServer.media("/media/111.mp4"), read(file("111.mp4")));
		cache(131, M + "whole/131.mp4");
		waitFor(status(131, 1));
		assertArrayEquals(ContentServer.media("/media/whole/131.mp4"), read(file("131.mp4")));
	}

	// Job 9: m3u8 episodes (./N.ts and absolute lines) download their segments; the local playlist points at them.
	@Test
	public void downloadsM3u8() throws Exception {
		main();
		String[] addr = { M + "112/index.m3u8", M + "113/abs.m3u8" };
		for (int k = 0; k < 2; k++) {
			int vid = 112 + k;
			cache(vid, addr[k]);
			waitFor(status(vid, 1));
			int n = 0;
			for (String line : new String(read(file(vid + "/" + vid + ".m3u8")), "UTF-8").split("\n")) {
				if (!line.startsWith("#")) {
					assertEquals("file://" + file(vid + "/" + n + ".ts").getPath(), line);
					assertArrayEquals(ContentServer.media("/media/" + vid + "/" + n + ".ts"), read(file(vid + "/" + n + ".ts")));
					n++;
				}
			}
			assertTrue(n >= 3);
		}
	}

	// Job 9: a paused download resumed from the cache screen goes on from its logged thread lengths and completes.
	@Test
	public void pausedDownloadResumes() throws Exception {
		byte[] b = ContentServer.media("/media/121.mp4");
		int block = (b.length + 9) / 10, done = 0;
		Map<Integer, Integer> log = new HashMap<Integer, Integer>();
		file("").mkdirs();
		RandomAccessFile f = new RandomAccessFile(file("121.mp4"), "rw");
		f.setLength(b.length);
		for (int i = 0; i < 10; i++) {
			int d = Math.min(block, b.length - i * block) / 2;
			f.seek(i * block);
			f.write(b, i * block, d);
			log.put(i + 1, d);
			done += d;
		}
		f.close();
		row(121, b.length, 2);
		DBOpenHelper.getInstance(ctx).saveLog(121, log);
		DBOpenHelper.getInstance(ctx).update(121, done);
		CacheActivity c = Robolectric.buildActivity(CacheActivity.class, new Intent(ctx, CacheActivity.class).putExtra("show", 1)).setup().get();
		((ListView) c.findViewById(R.id.caching_con)).performItemClick(null, 0, 0);
		waitFor(status(121, 1));
		assertArrayEquals(b, read(file("121.mp4")));
	}

	// Job 9: on mobile without permission nothing downloads; a connectivity change to wifi starts the queued row.
	@Test
	public void mobileWaitsForWifi() throws Exception {
		row(122, ContentServer.media("/media/122.mp4").length, 3);
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		main();
		cache(121, M + "121.mp4");
		toast(R.string.add_cache_over);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		advance(0);
		FileDownManage.getInstance(ctx).thread.join();
		assertEquals(2, DBOpenHelper.getInstance(ctx).getVideoCacheStatus(121));
		assertEquals(3, DBOpenHelper.getInstance(ctx).getVideoCacheStatus(122));
		assertFalse(file("122.mp4").exists());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(status(122, 1));
		assertArrayEquals(ContentServer.media("/media/122.mp4"), read(file("122.mp4")));
		assertEquals(2, DBOpenHelper.getInstance(ctx).getVideoCacheStatus(121));
		assertFalse(file("121.mp4").exists());
	}

	// Job 9: no network, no address, a missing stream and one the server refuses (a stray %) are refused with their toasts and no row.
	@Test
	public void refusesUncacheable() throws Exception {
		main();
		setNetwork(-1);
		cache(121, M + "121.mp4");
		toast(R.string.no_network);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		cache(121, "");
		toast(R.string.no_res);
		cache(121, "http://localhost:18080/gone/121.mp4");
		toast(R.string.res_fail);
		cache(121, M + "121.mp4?t=50%");
		toast(R.string.res_fail);
		assertEquals(0, DBOpenHelper.getInstance(ctx).getCacheItemCount(""));
	}

	// Job 9: a download left running resumes when the cache screen starts the queue after a start on mobile
	// that could not download; a queued row without a size is paused and the rows after it still download.
	@Test
	public void queueResumesAndSkipsUnsized() throws Exception {
		row(121, 0, 3);
		row(122, ContentServer.media("/media/122.mp4").length, 4);
		row(123, ContentServer.media("/media/123.mp4").length, 3);
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		main();
		advance(5000);
		FileDownManage.getInstance(ctx).thread.join();
		ctx.getSharedPreferences("setting", 0).edit().putBoolean("network_setting", true).commit();
		Robolectric.buildActivity(CacheActivity.class, new Intent(ctx, CacheActivity.class).putExtra("show", 1)).setup();
		waitFor(status(122, 1));
		waitFor(status(123, 1));
		assertEquals(2, DBOpenHelper.getInstance(ctx).getVideoCacheStatus(121));
		assertArrayEquals(ContentServer.media("/media/123.mp4"), read(file("123.mp4")));
	}

	// Job 9: a download whose server stopped answering ends once it is paused from the cache screen.
	@Test
	public void pauseEndsFailingDownload() throws Exception {
		row(121, ContentServer.media("/media/121.mp4").length, 3);
		ContentServer.stop();
		try {
			CacheActivity c = Robolectric.buildActivity(CacheActivity.class, new Intent(ctx, CacheActivity.class).putExtra("show", 1)).setup().get();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return FileDownManage.getInstance(ctx).loader != null;
				}
			});
			Thread t = FileDownManage.getInstance(ctx).thread;
			((ListView) c.findViewById(R.id.caching_con)).performItemClick(null, 0, 0);
			assertEquals(2, DBOpenHelper.getInstance(ctx).getVideoCacheStatus(121));
			t.join(3000);
			assertFalse(t.isAlive());
		} finally {
			ContentServer.start();
		}
	}

	// Job 9: the cache tab's badge shows the number of unfinished downloads when the manager starts.
	@Test
	public void badgeCountsUnfinished() throws Exception {
		row(121, 1000, 2);
		row(122, 1000, 2);
		row(111, 1000, 1);
		final MainActivity m = main();
		advance(5000);
		final Field f = MainActivity.class.getDeclaredField("badge");
		f.setAccessible(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return f.get(m) != null;
			}
		});
		TextView badge = (TextView) f.get(m);
		assertEquals("2", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
	}
}
