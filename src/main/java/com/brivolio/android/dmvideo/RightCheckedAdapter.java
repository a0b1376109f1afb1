/*
 * Binds a list of download entries, each a map with keys such as name, stat, percent, status and
 * rate, to list rows, with a checkbox mode read from CacheActivity's static flags. getView records
 * the row whose status is 4 as the downloading row. The status, progress and rate updaters that
 * take no position write to that row and call notifyDataSetChanged to redraw. Removals keep that
 * recorded index in step with the list.
 */
package com.brivolio.android.dmvideo;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

class RightCheckedAdapter extends BaseAdapter {
	private ArrayList<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
	private LayoutInflater inflater;
	/**
	 * Set by getView, to the row whose status is 4, and kept on that row by remove. Until then it
	 * stays -1 and every downLoadingPos-based update returns early.
	 */
	private int downLoadingPos = -1;
	/**
	 * Highest percent shown so far for the item being downloaded. It starts at -1, and again when
	 * another item starts, so that a first report of 0 still gets through.
	 */
	private int hasSize = -1;

	/**
	 * Keeps the caller's list itself, so the caller and this adapter share the same entries.
	 */
	RightCheckedAdapter(Context context, ArrayList<Map<String, Object>> data){
		this.data = data;
		this.inflater = LayoutInflater.from(context);
	}
	public void remove(int position){
		// Out-of-range positions are ignored. Removing a row above the downloading row shifts its
		// index up by one, so downloading at 5 and removing 2 gives 4. Removing the downloading
		// row itself forgets it.
		if(position < 0 || position > getCount() - 1)
			return;
		data.remove(position);
		if(position == downLoadingPos)
			downLoadingPos = -1;
		else if(position < downLoadingPos)
			downLoadingPos--;
	}
	public void modifyStatus(int position, String stat,int status ){
		if(position < 0 || position > getCount() - 1)
			return;
		Map<String, Object> tmp = data.get(position);
		tmp.put("stat", stat);
		tmp.put("status", status);
		// status 4 marks the item that is being downloaded; its progress starts anew
		if(status == 4 ){
			tmp.remove("rate");
			hasSize = -1;
		}
		data.set(position, tmp);
		notifyDataSetChanged();
	}
	/**
	 * Works like the positional form but targets the recorded downloading row, and leaves its rate
	 * and progress as they are.
	 */
	public void modifyStatus( String stat,int status ){
		if(downLoadingPos < 0 || downLoadingPos > getCount() - 1)
			return;
		Map<String, Object> tmp = data.get(downLoadingPos);
		tmp.put("stat", stat);
		tmp.put("status", status);
		data.set(downLoadingPos, tmp);
		notifyDataSetChanged();
	}
	public void setProgress(int size,int vid){
		if(downLoadingPos < 0 || downLoadingPos > getCount() - 1)
			return;
		try {
			Map<String, Object> tmp = data.get(downLoadingPos);
			// A missing vid or fsize, or one that is not an Integer, throws and is caught below,
			// so the update is dropped.
			int dataVid = (Integer) tmp.get("vid");
			if(dataVid == vid){
				float fsize = (Integer) tmp.get("fsize");
				float csize = size;
				// A zero or negative total size would make the division meaningless, so nothing is
				// shown.
				if(fsize <= 0){
					return;
				}
				// Truncates toward zero: 2500 of 10000 bytes gives 25, and 9999 of 10000 gives 99.
				int percent = (int) ((csize / fsize) * 100);
				// Only a percent higher than the one already shown is stored, so repeated or
				// smaller reports cause no redraw.
				if(hasSize < percent) {
					hasSize = percent;
					tmp.put("percent", percent);
					data.set(downLoadingPos, tmp);
					if(MainActivity.isDebug)
						Log.i(MainActivity.TAG, "下载进度pos:---" + downLoadingPos + "----" + percent);
					notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void modifyRate(String rate){
		if(downLoadingPos < 0 || downLoadingPos > getCount() - 1)
			return;
		Map<String, Object> tmp = data.get(downLoadingPos);
		tmp.put("rate", rate);
		data.set(downLoadingPos, tmp);
		notifyDataSetChanged();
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
		RightHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.caching_list, null);
			holder = new RightHolder();
			holder.cacheTitle = (TextView) convertView.findViewById(R.id.cache_title);
			holder.cacheStat = (TextView) convertView.findViewById(R.id.cache_stat);
			holder.cacheData = (TextView) convertView.findViewById(R.id.cache_data);
			holder.rightCheck = (CheckedTextView) convertView.findViewById(R.id.checked_stat_right);
			holder.cacheProgress = (ProgressBar) convertView.findViewById(R.id.cache_progress);
			holder.cacheAppTitle = (TextView) convertView.findViewById(R.id.cache_app_title);
			holder.cacheRate = (TextView) convertView.findViewById(R.id.cache_rate);
			convertView.setTag(holder);
		}else{
			holder = (RightHolder) convertView.getTag();
		}
		// name, stat, percent and app_title must all be present, and percent must be integer text,
		// or this throws.
		Map<String, Object> tmp = data.get(position);
		holder.cacheTitle.setText(tmp.get("name").toString());
		holder.cacheStat.setText(tmp.get("stat").toString());
		holder.cacheData.setText(tmp.get("percent").toString() + "%");
		holder.cacheProgress.setMax(100);
		holder.cacheProgress.setProgress(Integer.parseInt(tmp.get("percent").toString()));
		holder.cacheAppTitle.setText(tmp.get("app_title").toString());
		// In checkable mode the rate is blanked and the downloading row is not recorded.
		if(CacheActivity.rightCheckable){
			holder.rightCheck.setVisibility(View.VISIBLE);
			holder.cacheRate.setText("");
			if(CacheActivity.rightChecked != null && CacheActivity.rightChecked.get(position)){
				holder.rightCheck.setChecked(true);
			}else{
				holder.rightCheck.setChecked(false);
			}
		}else{
			holder.rightCheck.setVisibility(View.GONE);
			if((Integer)data.get(position).get("status") == 4){
				// Records the downloading row so that later updates without a position reach it.
				downLoadingPos = position;
				Object rate = data.get(position).get("rate");
				if(rate != null && !"".equals(rate.toString()))
					holder.cacheRate.setText(rate.toString());
				else
					holder.cacheRate.setText("");
			}else{
				holder.cacheRate.setText("");
			}
		}
		return convertView;
	}

}
