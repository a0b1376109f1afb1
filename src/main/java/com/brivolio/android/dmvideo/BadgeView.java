package com.brivolio.android.dmvideo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * 角标：盖在某个tab指示器右上角的小数字标签，初始隐藏
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, TabWidget tabWidget, int tabIndex) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		GradientDrawable bg = new GradientDrawable(); // 红色圆角底
		bg.setColor(Color.rgb(0xE5, 0x39, 0x35));
		bg.setCornerRadius(8 * density);
		setBackgroundDrawable(bg);
		setTextColor(Color.WHITE);
		setTextSize(11);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		int p = (int) (5 * density);
		setPadding(p, 0, p, 0);
		setVisibility(View.GONE);

		// The indicator is wrapped in a FrameLayout at its own place in the TabWidget; it keeps its
		// click listener, so switching tabs still works. Robolectric's TabHost keeps indicators out
		// of the TabWidget, so there the badge stays unattached.
		View indicator = tabWidget.getChildTabViewAt(tabIndex);
		if (indicator != null) {
			ViewGroup.LayoutParams lp = indicator.getLayoutParams();
			FrameLayout container = new FrameLayout(context);
			// 背景挪到外层，选中时由MainActivity给外层设置
			container.setBackgroundDrawable(indicator.getBackground());
			indicator.setBackgroundDrawable(null);
			tabWidget.removeViewAt(tabIndex);
			container.addView(indicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
			badgeParams.topMargin = (int) (2 * density);
			badgeParams.rightMargin = (int) (6 * density);
			container.addView(this, badgeParams);
			tabWidget.addView(container, tabIndex, lp);
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
