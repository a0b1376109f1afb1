/*
 * Binds a caller-owned list of maps to rows. Each row shows the map's "app_title" and its "count"
 * inside fixed text. When the static CacheActivity.leftCheckable flag is on, a row also shows a
 * check mark whose state comes from CacheActivity.leftChecked at the same position. The list
 * passed in is stored as is, so remove and the caller change the same entries.
 */
package com.brivolio.android.dmvideo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

class LeftCheckedAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	LeftCheckedAdapter(Context context, ArrayList<Map<String, Object>> data) {
		this.data = data;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Indexes outside 0 to getCount()-1 are ignored. The caller must still call
	 * notifyDataSetChanged before the rows redraw.
	 */
	public void remove(int index) {
		if (index >= 0 && index < getCount()) {
			data.remove(index);
		}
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
		LeftHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cached_group, null);
			holder = new LeftHolder();
			holder.title = (TextView) convertView.findViewById(R.id.app_title);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			holder.leftCheck = (CheckedTextView) convertView.findViewById(R.id.checked_stat_left);
			convertView.setTag(holder);
		} else {
			holder = (LeftHolder) convertView.getTag();
		}
		holder.title.setText((CharSequence) data.get(position).get("app_title"));
		holder.count.setText("已缓存" + data.get(position).get("count").toString() + "集");

		// The check state is read again on every bind, so a recycled row never keeps another
		// position's mark. A null leftChecked shows every row unchecked.
		if (CacheActivity.leftCheckable) {
			holder.leftCheck.setVisibility(View.VISIBLE);
			if (CacheActivity.leftChecked != null && CacheActivity.leftChecked.get(position)) {
				holder.leftCheck.setChecked(true);
			} else {
				holder.leftCheck.setChecked(false);
			}
		} else {
			holder.leftCheck.setVisibility(View.GONE);
		}
		return convertView;
	}
}
