/*
 * Collects a feedback text and an optional contact, then POSTs them with device details as a form
 * to a URL from string resources. The post runs on a worker thread, and its outcome reaches
 * FeedbackHandler on the main thread as a "result" boolean in the message bundle. The submit
 * button stays disabled between sending and the handler's reply. On success the fields are
 * cleared; on failure two toasts are shown.
 */
package com.brivolio.android.dmvideo;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 用户反馈界面
 */
public class FeedBackActivity extends Activity {

	/**
	 * Created in onCreate, so it is bound to the main looper before any worker thread posts to it.
	 */
	private Handler feedbackHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		feedbackHandler = new FeedbackHandler(this);
	}

	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "意见反馈");
	}

	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "意见反馈");
	}

	/**
	 * Dispatches clicks by view id: back closes the page and submit starts the send.
	 */
	public void eventListen(View target) {
		switch (target.getId()) {
		case R.id.activity_back:
			finish();
			break;
		case R.id.feedback_submit:
			submitFeedback();
			break;

		}
	}

	private void submitFeedback() {
		final EditText text = (EditText) findViewById(R.id.feed_con);
		final EditText concat = (EditText) findViewById(R.id.feed_concat);
		String content = text.getText().toString().trim();
		// Trimmed content that is empty, or a network check that returns 0, only shows a toast and
		// sends nothing.
		if (content.equals("")) {
			Toast.makeText(this, getString(R.string.no_feed_content),
					Toast.LENGTH_SHORT).show();
		} else if (UtilTools.checkNetworkInfo(this) == 0) {
			Toast.makeText(this, getString(R.string.no_network),
					Toast.LENGTH_SHORT).show();
		} else {
			// Stays 0 if the package lookup fails, and 0 is then sent in the info suffix.
			int versionCode = 0;
			try {
				PackageInfo info = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				versionCode = info.versionCode;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			// Re-enabled only in handleMessage, which stops repeat submits while a request is
			// running.
			findViewById(R.id.feedback_submit).setEnabled(false);
			// Colons are stripped from the user text, so "bad: app" becomes "bad app
			// --info(release;brand;model;versionCode)".
			String contentStr = content.replace(":", "");
			final String info = contentStr + " --info("
					+ android.os.Build.VERSION.RELEASE + ";"
					+ android.os.Build.BRAND + ";" + android.os.Build.MODEL
					+ ";" + versionCode + ")";
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Message message = Message.obtain();
						URL url = new URL(getString(R.string.question_url));
						// Content and contact are URL-encoded as UTF-8; device and app_name are
						// inserted as they are.
						String data = "device=1&app_name="
								+ getString(R.string.app_name_val)
								+ "&content="
								+ URLEncoder.encode(info, "UTF-8")
								+ "&contact="
								+ URLEncoder.encode(concat.getText().toString().trim(), "UTF-8");
						// Content-Length is taken from these same bytes, so it matches what is
						// written.
						byte[] bt = data.getBytes();
						HttpURLConnection HttpConn = (HttpURLConnection) url
								.openConnection();
						HttpConn.setConnectTimeout(5000);
						HttpConn.setReadTimeout(5000);
						HttpConn.setRequestMethod("POST");
						HttpConn.setDoOutput(true);
						HttpConn.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");
						HttpConn.setRequestProperty("Content-Length", ""
								+ bt.length);
						OutputStream outputStream = HttpConn.getOutputStream();
						outputStream.write(bt);
						outputStream.flush();
						outputStream.close();
						// Only status 200 counts as success.
						if (HttpConn.getResponseCode() == 200) {
							message.getData().putBoolean("result", true);
						} else {
							message.getData().putBoolean("result", false);
						}
						HttpConn.disconnect();
						feedbackHandler.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
						// A failed connection is reported as a failed answer.
						feedbackHandler.sendEmptyMessage(0);
					}
				}

			}).start();
		}
	}

	static class FeedbackHandler extends Handler {
		private WeakReference<FeedBackActivity> activityRef;

		public FeedbackHandler(FeedBackActivity activity) {
			activityRef = new WeakReference<FeedBackActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FeedBackActivity feedBack = activityRef.get();
			if (feedBack == null)
				return;
			String resultStr;
			// getBoolean returns false when the key is absent, which is how the empty message from
			// the catch block becomes a failure.
			if (msg.getData().getBoolean("result")) {
				resultStr = feedBack.getString(R.string.thanks_feedback);
			} else {
				resultStr = feedBack.getString(R.string.fail_feedback);
			}
			Toast.makeText(feedBack, resultStr, Toast.LENGTH_LONG).show();
			// Re-enabled after both outcomes so the user can send again.
			feedBack.findViewById(R.id.feedback_submit).setEnabled(true);
			// Success clears both fields; failure keeps the text and adds a timeout toast after
			// the failure toast.
			if (msg.getData().getBoolean("result")) {
				EditText text = (EditText) feedBack.findViewById(R.id.feed_con);
				EditText concat = (EditText) feedBack
						.findViewById(R.id.feed_concat);
				text.setText("");
				concat.setText("");
			} else {
				Toast.makeText(feedBack,
						feedBack.getString(R.string.network_timeout),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
