/*
 * A stand-in for the Baidu CyberPlayer SDK (player engine): only the members this app calls.
 * It is not the real library. The engine counts as installed when the package ENGINE_PACKAGE is
 * installed on the device.
 */
package com.baidu.cyberplayer.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class BEngineManager {
	public static final String ENGINE_PACKAGE = "com.baidu.cyberplayer.engine";

	private Context context;
	private String accessKey;
	private String secretKey;

	BEngineManager(Context context) {
		this.context = context;
	}

	public boolean EngineInstalled() {
		try {
			context.getPackageManager().getPackageInfo(ENGINE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void initCyberPlayerEngine(String accessKey, String secretKey) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}
}
