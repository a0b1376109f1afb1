/*
 * Shows the about screen and reports page start and end to StatService under the same page name,
 * in step with resume and pause. A click on the back view closes it.
 */
package com.brivolio.android.dmvideo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.baidu.mobstat.StatService;

/**
 * 关于
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "关于");
	}

	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "关于");
	}

	/**
	 * Takes the clicked view. Any id other than activity_back is ignored.
	 */
	public void eventListen(View target) {
		switch (target.getId()) {
		case R.id.activity_back:
			finish();
			break;
		}
	}
}
