/*
 * On launch, stores the card root as the download path if none is saved yet. A worker thread then
 * fetches url_dmvideo with devices=3, with 5 s connect and read timeouts. A post to the main
 * thread opens MainActivity with the body and closes this screen. A non-200 reply or any exception
 * leaves the body empty.
 */
package com.brivolio.android.dmvideo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 启动页: 取首页数据后打开 MainActivity (extra "data", 失败时为 "")
 */
public class StartActivity extends Activity {
	/**
	 * Created on the main thread, so its posts run there.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		// 默认下载目录: 存储根目录
		SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
		// Also retries when an unmounted card earlier stored an empty path.
		if ("".equals(setting.getString("downPath", ""))) {
			setting.edit().putString("downPath", UtilTools.getSdcardPath()).commit();
		}
		new Thread(new Runnable() {
			public void run() {
				String data = "";
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(getString(R.string.url_dmvideo) + "?devices=3").openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					if (conn.getResponseCode() == 200) {
						// Decoded with the platform default charset.
						data = new String(UtilTools.read(conn.getInputStream()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				final String result = data;
				handler.post(new Runnable() {
					public void run() {
						// Runs on the main thread whether the fetch succeeded or not.
						startActivity(new Intent(StartActivity.this, MainActivity.class).putExtra("data", result));
						finish();
					}
				});
			}
		}).start();
	}
}
