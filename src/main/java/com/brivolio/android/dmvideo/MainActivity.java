/*
 * Hosts four tabs, each an activity, and passes the launching intent's "data" extra to the first
 * tab. On create it initialises the player SDK. When a network is found it also starts a version
 * check thread that reports through MessageHandler, and five seconds later the FileDownManage
 * singleton. Each resume sets isLive and, while the player engine is missing, offers to install it
 * from a bundled raw resource. MessageHandler shows update prompts and the cache count badge;
 * MainHandler shows toasts for fixed codes.
 */
package com.brivolio.android.dmvideo;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.cyberplayer.sdk.BCyberPlayerFactory;
import com.baidu.cyberplayer.sdk.BEngineManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends TabActivity {
	/**
	 * Package-visible static flag, so other classes can check whether this activity is running. It
	 * is set true on create with a network and on every resume, and false on destroy.
	 */
	static boolean isLive;
	/**
	 * Read by other classes: ListActivity logs under TAG only while this is true.
	 */
	protected static boolean isDebug = true;
	protected static String TAG = "AppTag";
	protected NotificationManager nm;
	/**
	 * Static so other classes can post to them. Each onCreate replaces both with handlers bound to
	 * the new instance or to the application context.
	 */
	protected static MessageHandler handler;
	protected static MainHandler mainHandler;
	private BadgeView badge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BCyberPlayerFactory.init(this);

		setContentView(R.layout.activity_main);
		mainHandler = new MainHandler(getApplicationContext());
		handler = new MessageHandler(MainActivity.this);
		TabHost tabHost = getTabHost();

		LayoutInflater inflater = getLayoutInflater();
		String data = getIntent().getExtras().getString("data");

		// 首页
		Intent intent = new Intent(this, IndexActivity.class);
		intent.putExtra("data", data);
		tabHost.addTab(tabHost.newTabSpec("index").setIndicator(inflater.inflate(R.layout.tab_index, null)).setContent(intent));
		// 缓存
		tabHost.addTab(tabHost.newTabSpec("cache").setIndicator(inflater.inflate(R.layout.tab_cache, null)).setContent(new Intent(this, CacheActivity.class)));
		// 收藏
		tabHost.addTab(tabHost.newTabSpec("favor").setIndicator(inflater.inflate(R.layout.tab_favor, null)).setContent(new Intent(this, FavorActivity.class)));
		// 设置
		tabHost.addTab(tabHost.newTabSpec("setting").setIndicator(inflater.inflate(R.layout.tab_setting, null)).setContent(new Intent(this, SettingActivity.class)));

		// Only the current tab gets the tab_focus background and the rest are transparent. The
		// listener below repeats this loop on every tab change.
		TabWidget tw = tabHost.getTabWidget();
		int j = tw.getChildCount();
		for (int i = 0; i < j; i++) {
			View v = tw.getChildAt(i);
			if (i == tabHost.getCurrentTab()) {
				v.setBackgroundResource(R.drawable.tab_focus);
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				TabWidget tw = getTabHost().getTabWidget();
				int j = tw.getChildCount();
				for (int i = 0; i < j; i++) {
					View v = tw.getChildAt(i);
					if (i == getTabHost().getCurrentTab()) {
						v.setBackgroundResource(R.drawable.tab_focus);
					} else {
						v.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}
		});

		// 检查网络
		if (UtilTools.checkNetworkInfo(this) == 0) {
			Toast.makeText(MainActivity.this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		} else {
			isLive = true;
			// UpdateRunnable gets the version_check string and handler. MessageHandler case 5
			// expects a Double version in msg.obj.
			new Thread(new UpdateRunnable(getResources().getString(R.string.version_check), handler)).start();
			// This Handler is created on the UI thread, so FileDownManage starts there five
			// seconds later, using the application context.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					FileDownManage.getInstance(getApplicationContext()).start();
				}
			}, 5 * 1000);
		}
	}

	/**
	 * The badge is built on the first call and reused. A count of 0 or less hides it, but its text
	 * is still set.
	 */
	private void showCacheCount(int count) {
		if (badge == null) {
			badge = new BadgeView(this, getTabHost().getTabWidget(), 1);
		}
		badge.setText(String.valueOf(count));
		if (count > 0) {
			badge.show();
		} else {
			badge.hide();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isLive = false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		isLive = true;
		// Runs on every resume, so the install prompt comes back each time the activity returns
		// while the engine is missing.
		initPlayer();
	}

	private void initPlayer() {
		if (!isEngineInstalled()) {
			// The dialog cannot be cancelled and has only the positive button, so that button is
			// the only way to close it.
			new AlertDialog.Builder(this)
					.setTitle("立即安装高清播放组件")
					.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checks again in case the engine was installed while the dialog was
							// open. An empty app file path skips the install. A failed copy is
							// only logged, and the installer still runs if a file named player
							// exists.
							if (!isEngineInstalled()) {
								File file;
								String cPath = UtilTools.getAppFilePath(MainActivity.this);
								if (!"".equals(cPath)) {
									File parent = new File(cPath);
									if (!parent.exists()) {
										parent.mkdirs();
									}
									file = new File(parent, "player");
									try {
										cpFileFromRaw(file);
									} catch (IOException e) {
										e.printStackTrace();
									}
									if (file.exists()) {
										installApk(file);
									}
								}
							}
						}
					})
					.setCancelable(false)
					.show();
		}
	}

	private boolean isEngineInstalled() {
		BEngineManager mgr = BCyberPlayerFactory.createEngineManager();
		return mgr.EngineInstalled(); // true：已经安装
	}

	/**
	 * Copies the raw player resource in 4 KB chunks, overwriting any earlier file with the same
	 * name.
	 */
	private void cpFileFromRaw(File file) throws IOException {
		InputStream is = getResources().openRawResource(R.raw.player);
		byte[] b = new byte[4096];
		int len;
		FileOutputStream fos = new FileOutputStream(file);
		while ((len = is.read(b)) != -1) {
			fos.write(b, 0, len);
		}
		fos.close();
		is.close();
	}

	private void updateVersion(double version) {
		String info = "\n" + getString(R.string.new_version) + ":" + version + "\n";
		TextView text = new TextView(this);
		text.setText(info);
		text.setGravity(Gravity.LEFT);
		text.setTextColor(Color.BLACK);
		text.setBackgroundColor(Color.WHITE);
		text.setTextSize(16f);
		// The update_now button opens a fixed web page through ACTION_VIEW; the negative button
		// only closes the dialog.
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.is_update))
			.setView(text)
			.setPositiveButton(getString(R.string.update_now), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/detail/video")));
				}
			})
			.setNegativeButton(getString(R.string.no_update_now), null)
			.show();
	}

	/**
	 * Posts a notification with a progress bar at 0 under id R.string.update_text. It then
	 * downloads on the same background thread through getFileFromServer, which updates and later
	 * cancels that notification. nm is set here and read there.
	 */
	private void downLoadApk(final String url) {
		new Thread() {
			@Override
			public void run() {
				nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification noti = new Notification();
				noti.icon = R.drawable.ic_launcher;
				noti.tickerText = "开始下载";
				noti.defaults = Notification.DEFAULT_SOUND;

				RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification);
				remoteView.setImageViewResource(R.id.update_image, R.drawable.ic_launcher);
				remoteView.setTextViewText(R.id.update_text, "正在下载更新...");
				remoteView.setProgressBar(R.id.update_progress, 100, 0, false);
				noti.contentView = remoteView;

				PendingIntent contentIntent = PendingIntent.getActivity(MainActivity.this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
				noti.contentIntent = contentIntent;
				nm.notify(R.string.update_text, noti);

				getFileFromServer(url, noti);
			}
		}.start();
	}

	private void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Buffers the whole body in memory, writes it to _install.apk under the app file path, waits a
	 * second and hands the file to the package installer. Any exception is only logged.
	 */
	private void getFileFromServer(String path, Notification noti) {
		HttpURLConnection conn = null;
		InputStream is = null;
		ByteArrayOutputStream outputStream;
		try {
			URL url = new URL(path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			is = conn.getInputStream();
			int len;
			int all = conn.getContentLength();
			outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int readProgress = 0, read = 0, progress;
			// FLAG_NO_CLEAR stops the user from dismissing the progress notification, and
			// FLAG_ONLY_ALERT_ONCE keeps each repost silent.
			noti.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE;
			while ((len = is.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
				read += len;
				// Percent of getContentLength, reposted only when the whole percent rises.
				// Example: all = 200000 and read = 3000 give 1.5, cast to 1, so it posts at 1 and
				// not again until read reaches 4000.
				progress = (int) (((double) read / all) * 100);
				if (progress > readProgress) {
					if (noti != null && nm != null) {
						noti.contentView.setProgressBar(R.id.update_progress, 100, progress, false);
						nm.notify(R.string.update_text, noti);
						readProgress = progress;
					}
				}
			}
			// The progress notification is removed before the file is written. An empty app file
			// path then returns, and the downloaded bytes are discarded.
			nm.cancel(R.string.update_text);
			String cPath = UtilTools.getAppFilePath(this);
			if ("".equals(cPath)) {
				return;
			}
			File parent = new File(cPath);
			if (!parent.exists()) {
				parent.mkdirs();
			}
			File file = new File(parent, "_install.apk");
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(outputStream.toByteArray());
			fos.close();
			outputStream.close();
			is.close();
			conn.disconnect();
			Thread.sleep(1000);
			installApk(file);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shows a fixed toast for each code from 0 to 3 on the context it was built with; other codes
	 * are ignored.
	 */
	static class MainHandler extends Handler {
		private WeakReference<Context> contextRef;

		public MainHandler(Context context) {
			contextRef = new WeakReference<Context>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			Context context = contextRef.get();
			switch (msg.what) {
			case 0:
				Toast.makeText(context, context.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(context, context.getString(R.string.no_res), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(context, context.getString(R.string.res_fail), Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(context, context.getString(R.string.add_cache_over), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	static class MessageHandler extends Handler {
		private WeakReference<MainActivity> activityRef;

		public MessageHandler(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			if (activity == null)
				return;
			switch (msg.what) {
			// 版本更新
			case 5:
				double version = (Double) msg.obj;
				// The server version is scaled by ten before the comparison. Example: 2.5 becomes
				// 25, and the prompt appears only if getCurrentVersion returns less than 25.
				if (UtilTools.getCurrentVersion(activity) < (int) (version * 10)) {
					activity.updateVersion(version);
				}
				break;
			// 缓存数量角标
			case 0:
				// Errors while building or showing the badge are only logged, so the handler keeps
				// running.
				int count = (Integer) msg.obj;
				try {
					activity.showCacheCount(count);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
}
