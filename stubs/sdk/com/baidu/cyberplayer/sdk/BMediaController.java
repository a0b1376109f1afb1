/*
 * A stand-in for the Baidu CyberPlayer SDK (player engine): only the members this app calls.
 * It is not the real library. A bar with two buttons, 快退 (back) and 快进 (forward), that call the
 * listeners given to setPreNextListener; it is showing while it is visible.
 */
package com.baidu.cyberplayer.sdk;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class BMediaController extends LinearLayout {
	private Button backButton;
	private Button forwardButton;

	public BMediaController(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		backButton = new Button(context);
		backButton.setText("快退");
		forwardButton = new Button(context);
		forwardButton.setText("快进");
		addView(backButton);
		addView(forwardButton);
	}

	public void setPreNextListener(View.OnClickListener preListener, View.OnClickListener nextListener) {
		backButton.setOnClickListener(preListener);
		forwardButton.setOnClickListener(nextListener);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}
}
