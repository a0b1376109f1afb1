/*
 * On every received broadcast, calls reStart on the FileDownManage singleton, obtained with the
 * application context, when a non-null instance is returned.
 */
package com.brivolio.android.dmvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		if (null != FileDownManage.getInstance(context)) {
			FileDownManage.getInstance(context.getApplicationContext()).reStart();
		}
	}

}
