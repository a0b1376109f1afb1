/*
 * A stand-in for the loopj SmartImageView library: only the members this app calls.
 * It is not the real library. setImageUrl fetches the picture on a worker thread, decodes it
 * with BitmapFactory and shows it on the UI thread; on any failure the fallback resource shows,
 * when one is given.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {
	private static final ExecutorService executor = Executors.newFixedThreadPool(4);
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	// The last request made; a slower earlier fetch does not replace its picture.
	private Object currentRequest;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageUrl(String url) {
		setImageUrl(url, null);
	}

	public void setImageUrl(final String url, final Integer fallbackResource) {
		final Object request = new Object();
		currentRequest = request;
		executor.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
					if (conn.getResponseCode() == 200) {
						InputStream in = conn.getInputStream();
						bitmap = BitmapFactory.decodeStream(in);
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					public void run() {
						if (request != currentRequest) {
							return;
						}
						if (result != null) {
							setImageBitmap(result);
						} else if (fallbackResource != null) {
							setImageResource(fallbackResource);
						}
					}
				});
			}
		});
	}
}
