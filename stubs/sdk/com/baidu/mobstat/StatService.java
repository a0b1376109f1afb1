/*
 * A stand-in for the Baidu mobile statistics SDK: only the members this app calls.
 * It is not the real library. It records each page event in the log and sends nothing.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	private static final String TAG = "StatService";

	public static void onPageStart(Context context, String pageName) {
		Log.d(TAG, "page start: " + pageName);
	}

	public static void onPageEnd(Context context, String pageName) {
		Log.d(TAG, "page end: " + pageName);
	}

	public static void onResume(Context context) {
		Log.d(TAG, "resume: " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "pause: " + context.getClass().getSimpleName());
	}
}
