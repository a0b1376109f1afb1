/*
 * Adapter for the cached-video list that renders each map's "title", "season_name" and "size"
 * values into a recycled row. It shows checkboxes while CachedListActivity.isChecked is set and
 * takes each row's checked state from CachedListActivity.hasChecked. The activity owns those
 * static fields and calls notifyDataSetChanged after changing them.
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

class CachedCheckedAdapter extends BaseAdapter { //缓存列表适配器
	private LayoutInflater inflater;
	private ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	/**
	 * The list is kept by reference, so remove() also changes the caller's list, which the
	 * activity relies on when it deletes items.
	 */
	CachedCheckedAdapter(Context context, ArrayList<Map<String, Object>> list) {
		data = list;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Out-of-range indexes are ignored; callers still need notifyDataSetChanged to refresh the
	 * view.
	 */
	public void remove(int index) {
        if (index < 0 || index >= getCount())
        	return;
        data.remove(index);
    }

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		CachedHolder holder;
		// Newly inflated rows store their child views in a CachedHolder tag, so a reused row skips
		// findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cached_list, null);
			holder = new CachedHolder();
			holder.title = (TextView) convertView.findViewById(R.id.cache_title_name);
			holder.seasonName = (TextView) convertView.findViewById(R.id.cache_season_name);
			holder.cacheData = (TextView) convertView.findViewById(R.id.cache_size);
			holder.leftCheck = (CheckedTextView) convertView.findViewById(R.id.checked_stat_left);
			convertView.setTag(holder);
		} else {
			holder = (CachedHolder) convertView.getTag();
		}
		holder.title.setText((CharSequence) data.get(position).get("title"));
		holder.seasonName.setText((CharSequence) data.get(position).get("season_name"));
		holder.cacheData.setText(data.get(position).get("size").toString());
		if (CachedListActivity.isChecked) {
			holder.leftCheck.setVisibility(View.VISIBLE);
			// Positions never tapped are absent from hasChecked, and SparseBooleanArray returns
			// false for them, so they show unchecked; a null array also leaves every row
			// unchecked.
			if (CachedListActivity.hasChecked != null) {
				if (CachedListActivity.hasChecked.get(position) == true) {
					holder.leftCheck.setChecked(true);
				} else {
					holder.leftCheck.setChecked(false);
				}
			} else {
				holder.leftCheck.setChecked(false);
			}
		} else {
			// GONE removes the checkbox from the row layout entirely outside edit mode.
			holder.leftCheck.setVisibility(View.GONE);
		}
		return convertView;
	}
	private class CachedHolder {
		TextView title, seasonName;
		TextView cacheData;
		CheckedTextView leftCheck;
	}
}
