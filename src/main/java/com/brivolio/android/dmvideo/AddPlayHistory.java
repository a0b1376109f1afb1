/*
 * Records a played video at the front of the "play_list" JSON array kept in the "history"
 * preferences, trimming the list to at most 100 entries. It is a Runnable, so callers run it on a
 * worker thread.
 */
package com.brivolio.android.dmvideo;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//点击进入播放界面时，将播放信息保存到历史记录里
public class AddPlayHistory implements Runnable {
	private SharedPreferences history; // 每次看视频的历史记录
	private int vid, sid;
	private String name, seasonName, appTitle, 
	              appName, addr, addrHigh, addrSuper;

	public AddPlayHistory(Context context, int vid, int sid, String name,
			String seasonName, String appTitle, String appName, String addr, String addrHigh,
			String addrSuper) {
		history = context.getSharedPreferences("history",
				Context.MODE_PRIVATE);
		this.vid = vid;
		this.sid = sid;
		this.name = name;
		this.seasonName = seasonName;
		this.appTitle = appTitle;
		this.appName = appName;
		this.addr = addr;
		this.addrHigh = addrHigh;
		this.addrSuper = addrSuper;
	}

	@Override
	public void run() {
		try {
			JSONArray newArray = new JSONArray();
			JSONObject obj = new JSONObject();
			obj.put("vid", vid);
			obj.put("name", name);
			obj.put("video_addr", addr);
			obj.put("video_addr_high", addrHigh);
			obj.put("video_addr_super", addrSuper);
			obj.put("sid", sid);
			obj.put("season_name", seasonName);
			obj.put("app_title", appTitle);
			obj.put("app_name", appName);
			obj.put("time", new SimpleDateFormat("M月d日 HH:mm", Locale.CHINESE).format(new Date()));
			newArray.put(obj);
			String str = history.getString("play_list", "");
			JSONArray jsonArray;
			// An absent key yields "", which starts a fresh list.
			if ("".equals(str)) {
				jsonArray = new JSONArray();
			} else {
				jsonArray = new JSONArray(str);
			}
			// The newest entry goes first, followed by up to 99 old ones in their stored order.
			// With 120 stored entries, the result holds the new one plus old entries 0 to 98, 100
			// in total.
			int len = jsonArray.length();
			if (len > 0) {
				if (len >= 99) {
					len = 99;
				}
				for (int i = 0; i < len; i++) {
					newArray.put(jsonArray.getJSONObject(i));
				}
			}
			history.edit().putString("play_list", newArray.toString()).commit();
			history = null;
		} catch (JSONException e) {
			// Malformed stored JSON or a non-object element ends up here, and the stored list is
			// left unchanged.
			e.printStackTrace();
		}
	}
}
