/*
 * Lists the finished caches (status 1) of one app title and lets the user play them or, in edit
 * mode, delete selected ones from the database and disk. onCreate loads rows through DBOpenHelper,
 * fills each map's display "size", and hands the same list to CachedCheckedAdapter. Clicks either
 * open the cached file or toggle a selection. The static isChecked and hasChecked fields are the
 * edit-mode state read by the adapter, so they are reset when editing finishes and in onDestroy.
 */
package com.brivolio.android.dmvideo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class CachedListActivity extends Activity {

	private String appTitle;
	private ListView listView;
	private ArrayList<Map<String, Object>> list;
	private CachedCheckedAdapter cachedAdapter;

	// 编辑相关
	static boolean isChecked = false;
	/**
	 * isChecked is true while edit mode is on; hasChecked maps a list position to its selection
	 * and stays null until the first tap in edit mode.
	 */
	static SparseBooleanArray hasChecked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cached_list);
		appTitle = getIntent().getStringExtra("app_title");
		TextView text = (TextView) findViewById(R.id.head_title);
		text.setText(appTitle);
		// 转义单引号，避免拼接SQL出错
		list = DBOpenHelper.getInstance(this).getCacheItem(
				"where status = 1 and app_title='" + String.valueOf(appTitle).replace("'", "''") + "'");
		int count = list.size();
		for (int i = 0; i < count; i++) {
			Map<String, Object> map = list.get(i);
			int fileSize = Integer.parseInt(map.get("fsize").toString());
			// A zero size on a type 1 (m3u8) entry is recomputed from the files on disk, which
			// also writes the sum back to the database.
			if (fileSize == 0 && (Integer) map.get("type") == 1) {
				fileSize = recalcM3u8Size((Integer) map.get("vid"));
			}
			// Size is shown in whole units of 1,000,000 bytes by integer division, so 2,500,000
			// shows "2M" and anything below 1,000,000 shows "0M".
			map.put("size", fileSize / 1000000 + "M");
			list.set(i, map);
		}
		listView = (ListView) findViewById(R.id.cached_list);
		cachedAdapter = new CachedCheckedAdapter(getApplicationContext(), list);
		listView.setAdapter(cachedAdapter);
		listView.setOnItemClickListener(new ListClick());
	}

	class ListClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
			// In edit mode a tap only records the row's current checked state from the ListView
			// and redraws; it never starts playback.
			if (isChecked) {
				if (hasChecked == null) {
					hasChecked = new SparseBooleanArray();
				}
				hasChecked.put(position, listView.isItemChecked(position));
				cachedAdapter.notifyDataSetChanged();
				return;
			}
			Map<String, Object> res = list.get(position);
			int type = (Integer) res.get("type");
			int vid = (Integer) res.get("vid");
			int sid = (Integer) res.get("sid");
			String addr = res.get("addr").toString();
			String name = res.get("title").toString();
			String seasonName = res.get("season_name").toString();
			String appName = res.get("app_name").toString();
			Intent intent = new Intent(CachedListActivity.this, PlayActivity.class);
			String path = UtilTools.getAppFilePath(CachedListActivity.this, "cache");
			if ("".equals(path)) {
				Toast.makeText(CachedListActivity.this, getString(R.string.file_path_error), Toast.LENGTH_SHORT).show();
			} else {
				String con = "";
				if (type == 1) {
					con = "file://" + path + vid + "/" + vid + ".m3u8";
				} else if (type == 2) {
					con = "file://" + path + vid + ".mp4";
				}
				if (!con.equals("")) {
					//保存到历史播放
					new Thread(new AddPlayHistory(getApplicationContext(), vid, sid, name, seasonName, appTitle, appName, addr, "", "")).start();
					SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
					// A "player" setting of 0 opens the in-app PlayActivity with the full set of
					// extras; any other value hands the file URI to an external viewer, declared
					// as video/mp4.
					if (settings.getInt("player", 0) == 0) {
						intent.putExtra("intent_string", con);
						intent.putExtra("stat", 1);
						intent.putExtra("vid", vid);
						intent.putExtra("name", name);
						intent.putExtra("video_addr", addr);
						intent.putExtra("sid", sid);
						intent.putExtra("season_name", seasonName);
						intent.putExtra("video_addr_high", "");
						intent.putExtra("video_addr_super", "");
						intent.putExtra("app_name_title", appTitle);
						intent.putExtra("app_name", appName);
						startActivity(intent);
					} else {
						Intent  intent2 = new Intent(Intent.ACTION_VIEW);
						intent2.setDataAndType(Uri.parse(con), "video/mp4");
						startActivity(intent2);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (list != null) {
			list = null;
		}
		if (cachedAdapter != null) {
			cachedAdapter = null;
		}
		// The static fields outlive this activity, so they are cleared here so the next instance
		// starts outside edit mode.
		isChecked = false;
		hasChecked = null;
	}

	//页面统计
	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "已缓存列表");
	}
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "已缓存列表");
	}

	public void eventListen(View target) {
		switch (target.getId()) {
		case R.id.activity_back:
			finish();
			break;
		case R.id.edit_cache:
			// Edit mode cannot be entered on an empty list.
			if (list == null || list.size() <= 0) {
				return;
			}
			isChecked = true;
			findViewById(R.id.edit_bottom_detele).setVisibility(View.VISIBLE);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			cachedAdapter.notifyDataSetChanged();
			findViewById(R.id.edit_cache).setVisibility(View.GONE);
			findViewById(R.id.finish_cache).setVisibility(View.VISIBLE);
			break;
		case R.id.finish_cache:
			isChecked = false;
			findViewById(R.id.edit_bottom_detele).setVisibility(View.GONE);
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			cachedAdapter.notifyDataSetChanged();
			findViewById(R.id.edit_cache).setVisibility(View.VISIBLE);
			findViewById(R.id.finish_cache).setVisibility(View.GONE);
			hasChecked = null;
			break;
		case R.id.edit_bottom_detele:
			if (hasChecked == null || hasChecked.size() <= 0) {
				return;
			}
			deleteVideo();
			break;
		}
	}

	private void deleteVideo() {
		String path = UtilTools.getAppFilePath(this, "cache");
		if ("".equals(path)) {
			Toast.makeText(this, getString(R.string.file_path_error), Toast.LENGTH_SHORT).show();
			return;
		}
		ProgressDialog pd = new ProgressDialog(CachedListActivity.this);
		pd.setMessage(getString(R.string.deleting));
		pd.setCancelable(false);
		pd.show();
		// SparseBooleanArray keys are sorted ascending, so walking backward removes higher
		// positions first and keeps lower positions valid. With positions 1 and 3 selected,
		// removing 1 first would shift the item at 3 to position 2.
		for (int i = hasChecked.size() - 1; i >= 0; i--) {
			// Rows that were ticked and then unticked stay in the array as false and are skipped
			// here.
			if (hasChecked.valueAt(i)) {
				int pos = hasChecked.keyAt(i);
				int vid = (Integer) list.get(pos).get("vid");
				int type = (Integer) list.get(pos).get("type");
				DBOpenHelper.getInstance(CachedListActivity.this).deleteVideoCacheById(vid);
				// Type 1 removes the whole video folder; type 2 removes the mp4 file and its log
				// rows.
				if (type == 1) {
					UtilTools.delFile(new File(path + vid + "/"));
				} else if (type == 2) {
					File file = new File(path + vid + ".mp4");
					if (file.exists()) {
						file.delete();
					}
					DBOpenHelper.getInstance(CachedListActivity.this).deleteLog(vid);
				}
				// This also removes the item from the list field, because the adapter holds the
				// same list.
				cachedAdapter.remove(pos);
			}
		}
		// Clearing the selections afterwards keeps stale positions from pointing at rows that have
		// shifted.
		hasChecked.clear();
		listView.clearChoices();
		cachedAdapter.notifyDataSetChanged();
		pd.dismiss();
	}

	// 重新获取M3u8视频的文件大小
	private int recalcM3u8Size(int vid) {
		// Sums the lengths of the files directly inside the video's folder and stores the total.
		// If the cache path is empty or the folder is missing, it returns 0 without touching the
		// database.
		String path = UtilTools.getAppFilePath(this, "cache");
		if ("".equals(path)) {
			return 0;
		}
		File f = new File(path + vid);
		int sumSize = 0;
		if (f.exists() && f.isDirectory()) {
			File[] list = f.listFiles();
			int len = list.length;
			for (int i = 0; i < len; i++) {
				sumSize += list[i].length();
			}
			DBOpenHelper.getInstance(this).updateM3u8Size(vid, sumSize);
		}
		return sumSize;
	}
}
