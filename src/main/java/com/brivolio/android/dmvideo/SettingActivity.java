/*
 * Shows and edits the settings kept in the "setting" shared preferences: a network toggle, play
 * and download quality, and the download folder. It also opens the about and feedback screens,
 * runs a version check and clears the play history. onResume rebuilds the handler, the preferences
 * and the quality labels on each visit and onPause drops them, so the click handler depends on the
 * screen being resumed. The version check runs UpdateRunnable on a thread while a progress dialog
 * is shown, and SettingHandler dismisses the dialog on the UI thread. downLoadApk reads an APK
 * into memory under a progress notification, saves it and opens the installer.
 */
package com.brivolio.android.dmvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class SettingActivity extends Activity {
	SettingHandler handler;
	private SharedPreferences setPrefer;
	private String[] playType;
	/**
	 * Maps a stored quality value to its index in playType and back, since reversing {2,1,0} gives
	 * the same array. For example a stored play_qualit of 0 shows playType[2], and picking the
	 * first list entry (which 0) stores 2.
	 */
	private int[] adapter = { 2, 1, 0 };
	private AlertDialog alertBuilder;
	private NotificationManager nm;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Created here rather than in onCreate because onPause sets it to null.
		handler = new SettingHandler(this);
		ImageButton networkImg = (ImageButton) findViewById(R.id.network_setting);
		setPrefer = getSharedPreferences("setting", MODE_PRIVATE);
		networkImg
				.setBackgroundResource(setPrefer.getBoolean("network_setting",
						false) ? R.drawable.ic_checkbox3_on
						: R.drawable.ic_checkbox3_off);
		// Labels are listed in reverse order of their stored values, and the adapter field
		// translates between the two.
		playType = new String[] { getString(R.string.chaoqing),
				getString(R.string.gaoqing), getString(R.string.biaoqing) };

		TextView playQualit = (TextView) findViewById(R.id.default_play_qualit);
		// Defaults differ: play quality falls back to a stored 0 (the third label), and download
		// quality to a stored 2 (the first label).
		playQualit.setText(playType[adapter[setPrefer
				.getInt("play_qualit", 0)]]);

		TextView downQualit = (TextView) findViewById(R.id.default_down_qualit);
		downQualit.setText(playType[adapter[setPrefer
				.getInt("down_qualit", 2)]]);

		TextView downPath = (TextView) findViewById(R.id.default_down_path);
		String downPathPrefix = getSharedPreferences("setting", MODE_PRIVATE)
				.getString("downPath", "");
		downPath.setText(downPathPrefix);
		// mobile统计
		StatService.onPageStart(this, "设置");
	}

	@Override
	public void onPause() { 
		super.onPause();
		// Rebuilt in onResume, so none of these is kept between visits.
		handler = null;
		setPrefer = null;
		playType = null;
		// mobile统计
		StatService.onPageEnd(this, "设置");
	}

	public void eventListen(View target) {
		switch (target.getId()) {
		case R.id.network_setting:
			// Toggles by reading the stored flag, not the button, then writes the opposite value
			// and sets the drawable to match; commit writes synchronously.
			SharedPreferences.Editor editor = setPrefer.edit();
			if (setPrefer.getBoolean("network_setting", false)) {
				findViewById(R.id.network_setting).setBackgroundResource(
						R.drawable.ic_checkbox3_off);
				editor.putBoolean("network_setting", false);
			} else {
				findViewById(R.id.network_setting).setBackgroundResource(
						R.drawable.ic_checkbox3_on);
				editor.putBoolean("network_setting", true);
			}
			editor.commit();
			if (MainActivity.isDebug)
				Log.i(MainActivity.TAG,
						"net:"
								+ setPrefer
										.getBoolean("network_setting", false));
			break;
		case R.id.default_play_qualit_re:
			// The current choice is checked through adapter. A tap stores adapter[which], shows
			// playType[which] at once and closes the dialog; cancel leaves the stored value as it
			// was.
			alertBuilder = new AlertDialog.Builder(SettingActivity.this)
					.setTitle(getString(R.string.default_play_qualit))
					.setSingleChoiceItems(
							playType,
							adapter[setPrefer.getInt("play_qualit", 0)],
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferences.Editor qualitEditor = setPrefer
											.edit();
									qualitEditor.putInt("play_qualit",
											adapter[which]);
									qualitEditor.commit();
									TextView playQualit = (TextView) findViewById(R.id.default_play_qualit);
									playQualit.setText(playType[which]);
									alertBuilder.dismiss();
								}
							})
					.setNegativeButton(getString(R.string.cancle), null).show();
			break;
		case R.id.default_down_qualit_re:
			// Same as the play quality dialog but for down_qualit, which defaults to a stored 2.
			alertBuilder = new AlertDialog.Builder(SettingActivity.this)
					.setTitle(getString(R.string.default_down_qualit))
					.setSingleChoiceItems(
							playType,
							adapter[setPrefer.getInt("down_qualit", 2)],
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferences.Editor qualitEditor = setPrefer
											.edit();
									qualitEditor.putInt("down_qualit",
											adapter[which]);
									qualitEditor.commit();
									TextView downQualit = (TextView) findViewById(R.id.default_down_qualit);
									downQualit.setText(playType[which]);
									alertBuilder.dismiss();
								}
							})
					.setNegativeButton(getString(R.string.cancle), null).show();
			break;
		case R.id.default_down_path_opt:
			// A confirmation message comes first; only its positive button opens the folder
			// chooser.
			new AlertDialog.Builder(SettingActivity.this)
					.setMessage(getString(R.string.alert_info_path))
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									changePath();
								}
							}).setNegativeButton("取消", null).show();
			break;
		case R.id.about_us:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.feedback:
			startActivity(new Intent(this, FeedBackActivity.class));
			break;
		case R.id.update_version:
			if (UtilTools.checkNetworkInfo(this) == 0) {
				Toast.makeText(this, getString(R.string.no_network),
						Toast.LENGTH_SHORT).show();
			} else {
				// The check thread starts before the uncancelable dialog is shown; SettingHandler
				// closes the dialog on message 1 or 5.
				new Thread(new UpdateRunnable(
						getResources().getString(R.string.version_check),
						handler)).start();
				pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.update_text));
				pd.setCancelable(false);// 设置进度条不能被取消
				pd.show();
			}
			break;
		case R.id.clear_play_history:
			SharedPreferences history = SettingActivity.this
					.getSharedPreferences("history", Activity.MODE_PRIVATE); 
			// History is cleared by writing an empty play_list string into the separate history
			// preferences, not by removing the key.
			history.edit().putString("play_list", "").commit(); 
			Toast.makeText(this, "清除播放历史成功", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * Preselects the saved folder among the storage paths. When none matches, or the saved path is
	 * empty, the first entry stays checked; with duplicate paths the last match wins.
	 */
	private void changePath() {
		int pos = 0;
		final String[] dirs = UtilTools.getSdcardPathAll();
		String downPathPrefix = getSharedPreferences("setting", MODE_PRIVATE)
				.getString("downPath", "");
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i].equals(downPathPrefix))
				pos = i;
		}
		alertBuilder = new AlertDialog.Builder(SettingActivity.this)
				.setTitle(getString(R.string.default_down_path))
				.setSingleChoiceItems(dirs, pos,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setDownPathPrefix(dirs[which]);
								TextView downPath = (TextView) findViewById(R.id.default_down_path);
								downPath.setText(dirs[which]);
								alertBuilder.dismiss();
							}
						}).setNegativeButton("取消", null).show();
	}

	/**
	 * Looks the preferences up again instead of using the setPrefer field, so the write still
	 * works after onPause has cleared that field.
	 */
	public void setDownPathPrefix(String downPathPrefix) {
		SharedPreferences setPrefer = getSharedPreferences("setting",
				MODE_PRIVATE);
		SharedPreferences.Editor downPathEdit = setPrefer.edit();
		downPathEdit.putString("downPath", downPathPrefix);
		downPathEdit.commit();
	}

	/**
	 * Runs the whole download off the UI thread. A notification whose bar starts at 0 of 100 is
	 * posted under the id R.string.update_text, which getFileFromServer updates and then cancels.
	 * Once the file exists the thread waits 2000 ms before opening the installer. Any exception
	 * sends message 1, which shows the download-failure toast.
	 */
	private void downLoadApk(final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					Notification noti = new Notification();
					noti.icon = R.drawable.ic_launcher;
					noti.tickerText = "开始下载";
					noti.defaults = Notification.DEFAULT_SOUND;
					RemoteViews remoteView = new RemoteViews(getPackageName(),
							R.layout.notification);
					remoteView.setImageViewResource(R.id.update_image,
							R.drawable.ic_launcher);
					remoteView.setTextViewText(R.id.update_text, "正在下载更新...");
					remoteView.setProgressBar(R.id.update_progress, 100, 0,
							false);
					noti.contentView = remoteView;
					PendingIntent contentIntent = PendingIntent.getActivity(
							SettingActivity.this, 0, new Intent(),
							PendingIntent.FLAG_UPDATE_CURRENT);
					noti.contentIntent = contentIntent;
					nm.notify(R.string.update_text, noti);
					File file = getFileFromServer(url, noti);
					if (file.exists()) {
						sleep(2000);
						installApk(file);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(1);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Hands the file to the system package installer through a file URI with the APK MIME type.
	 */
	private void installApk(File file) {
		Intent intent = new Intent();// 跳转到新的Activity
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);// 执行动作
	}

	/**
	 * Needs external storage: when getSdcardPath is empty it sends message 3 and returns null
	 * without connecting. The whole body is buffered in memory and written to _install.apk only
	 * after the read loop ends; an empty app file path makes it return null after the download.
	 */
	private File getFileFromServer(String url, Notification noti)
			throws Exception {
		File file = null;
		if (!UtilTools.getSdcardPath().equals("")) {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			conn.setConnectTimeout(5000);
			InputStream is = conn.getInputStream();
			int all = conn.getContentLength();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int len = 0;
			byte[] buffer = new byte[1024];
			int read = 0, readProgress = 0;
			// Keeps the notification from being swiped away during the download and stops its
			// sound from repeating on each progress update.
			noti.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE;
			while ((len = is.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
				read += len;
				// Percent of the declared length, e.g. 1024 of 2048 bytes gives 50. The
				// notification is re-posted only when the whole percent rises; a length of -1
				// makes progress negative, so the bar stays at 0.
				int progress = (int) (((double) read / all) * 100);
				if (progress > readProgress && noti != null && nm != null) {
					readProgress = progress;
					noti.contentView.setProgressBar(R.id.update_progress, 100,
							progress, false);
					nm.notify(R.string.update_text, noti);
				}
			}
			// The progress notification is removed before the file is written.
			nm.cancel(R.string.update_text);
			String path = UtilTools.getAppFilePath(this);
			if ("".equals(path)) {
				return null;
			}
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			file = new File(dir, "_install.apk");
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(outputStream.toByteArray());
			fos.close();
			outputStream.close();
			is.close();
			conn.disconnect();
		} else
			handler.sendEmptyMessage(3);
		return file;
	}

	/**
	 * Static, with a weak reference, so queued messages do not hold the activity; a collected
	 * activity drops them.
	 */
	static class SettingHandler extends Handler {
		private WeakReference<SettingActivity> activityRef;

		public SettingHandler(SettingActivity activity) {
			activityRef = new WeakReference<SettingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final SettingActivity activity = activityRef.get();
			if (activity == null)
				return;
			switch (msg.what) {
			// 1: a download or check failure; closes the progress dialog if it is still open.
			case 1:
				if (activity.pd != null) {
					activity.pd.dismiss();
					activity.pd = null;
				}
				Toast.makeText(activity, activity.getString(R.string.down_fail),
						Toast.LENGTH_SHORT).show();
				break;
			// 2: closes the dialog and reports a successful clean.
			case 2:
				activity.pd.dismiss();
				Toast.makeText(activity,
						activity.getString(R.string.clean_success),
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(activity,
						activity.getString(R.string.fail_no_sdcard),
						Toast.LENGTH_SHORT).show();
				break;
			// 5: obj is the server version as a Double, scaled by ten and compared with
			// getCurrentVersion. For example 1.3 becomes 13, so a current value of 12 shows the
			// update dialog, while 13 or more shows the newest-version toast.
			case 5:
				if (activity.pd != null) {
					activity.pd.dismiss();
					activity.pd = null;
				}
				double msgVersion = (Double) msg.obj;
				if (UtilTools.getCurrentVersion(activity) < (int) (msgVersion * 10)) {
					String info = "\n" + activity.getString(R.string.new_version)
							+ ":" + msgVersion + "\n";

					TextView text = new TextView(activity);
					text.setText(info);
					text.setGravity(Gravity.LEFT);
					text.setTextColor(Color.BLACK);
					text.setBackgroundColor(Color.WHITE);
					text.setTextSize(14);
					new AlertDialog.Builder(activity)
							.setTitle(activity.getString(R.string.is_update))
							.setView(text)
							.setPositiveButton(
									activity.getString(R.string.update_now),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Update now opens the download page through an
											// ACTION_VIEW intent; nothing is downloaded inside the
											// app from this dialog.
											activity.startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("http://download.example/detail/dmvideo")));
										}
									})
							.setNegativeButton(
									activity.getString(R.string.no_update_now),
									null).show();

				} else
					Toast.makeText(activity,
							activity.getString(R.string.is_newest),
							Toast.LENGTH_LONG).show();
			default:
				break;
			}
		}
	}

}
