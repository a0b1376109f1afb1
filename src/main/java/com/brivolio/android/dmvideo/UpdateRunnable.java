/*
 * Meant to run off the main thread. It fetches url with 5 s timeouts and parses the body as JSON.
 * Only error_code 0 sends message 5 with the version. Any other reply or exception falls through
 * to message 1, so exactly one message is sent each time.
 */
package com.brivolio.android.dmvideo;

import android.os.Handler;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查新版本: 成功时发消息 5 (msg.obj 为 Double 版本号), 失败时发消息 1
 */
public class UpdateRunnable implements Runnable {
	private String url;
	private Handler handler;

	public UpdateRunnable(String url, Handler handler) {
		this.url = url;
		this.handler = handler;
	}

	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() == 200) {
				JSONObject json = new JSONObject(new String(UtilTools.read(conn.getInputStream())));
				if (json.getInt("error_code") == 0) {
					handler.obtainMessage(5, Double.valueOf(json.getDouble("version"))).sendToTarget();
					// Skips the failure message; the finally block still disconnects.
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		handler.sendEmptyMessage(1);
	}
}
