/*
 * Adapts a caller-owned list of Object arrays to rows of the play screen's list. Each row is
 * inflated once and then reused. On every bind its text and background are set again from the
 * current selectItem, so setSelectItem followed by a notify from the caller moves the highlight.
 */
package com.brivolio.android.dmvideo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 播放页剧集列表，每行显示剧集名（数组第1位），正在播放的一行高亮
 */
public class PlayListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Kept by reference, not copied; changes to the caller's list show after notifyDataSetChanged.
	 */
	private ArrayList<Object[]> data;
	/**
	 * -1 matches no position, so no row is highlighted at first.
	 */
	private int selectItem = -1; // 正在播放的行
	private int checkedColor;

	public PlayListAdapter(Context context, ArrayList<Object[]> data) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
		this.checkedColor = context.getResources().getColor(R.color.play_list_checked);
	}

	/**
	 * Does not call notifyDataSetChanged; the caller refreshes the list.
	 */
	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with no parent, so the layout's root layout_* attributes are not applied.
			convertView = inflater.inflate(R.layout.play_list, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.play_list_name);
		// Element 1 of each array must exist and be non-null; its toString is shown.
		name.setText(data.get(position)[1].toString());
		// 行会复用，每次都要重新设置背景
		if (position == selectItem) {
			convertView.setBackgroundColor(checkedColor);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}
}
