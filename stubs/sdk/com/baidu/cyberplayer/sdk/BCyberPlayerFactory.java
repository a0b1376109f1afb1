/*
 * A stand-in for the Baidu CyberPlayer SDK (player engine): only the members this app calls.
 * It is not the real library; it decodes nothing.
 */
package com.baidu.cyberplayer.sdk;

import android.content.Context;

public class BCyberPlayerFactory {
	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static BEngineManager createEngineManager() {
		return new BEngineManager(appContext);
	}
}
