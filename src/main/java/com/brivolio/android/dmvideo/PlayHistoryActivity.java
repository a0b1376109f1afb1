/*
 * Lists the user's play history from a JSON array string kept under "play_list" in the private
 * "history" preferences, and lets the user cache, replay or stream an entry. onCreate parses that
 * string once into the list field. HistoryAdapter and HistoryClick both read this field by row
 * position, so row N is array element N. Tapping a row opens a dialog whose buttons depend on
 * whether the entry's address is a direct m3u8/mp4 stream or a web page. Each play path starts an
 * AddPlayHistory runnable on a new thread just before launching the player.
 */
package com.brivolio.android.dmvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Description: 播放记录
 *
 */
public class PlayHistoryActivity extends Activity {
	/**
	 * Created only when history exists. It reads the list field at bind time.
	 */
	private HistoryAdapter adapter;
	/**
	 * Set once in onCreate and shared by the adapter and the click listener. It stays null when
	 * the stored string is empty or fails to parse.
	 */
	private JSONArray list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_history);
		SharedPreferences history = getSharedPreferences("history", Context.MODE_PRIVATE);
		String play_list = history.getString("play_list", "");
		// The default "" is returned when the key is absent, so having no history and storing an
		// empty string both show the empty-state view.
		if("".equals(play_list)){
			findViewById(R.id.history_list).setVisibility(View.GONE);
			findViewById(R.id.history_none).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.history_none).setVisibility(View.GONE);
			ListView lv = (ListView)findViewById(R.id.history_list);
			lv.setVisibility(View.VISIBLE);
			try {
				list = new JSONArray(play_list);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			adapter = new HistoryAdapter();
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new HistoryClick());
		}
	}
	/**
	 * Only the back button is handled; clicks from any other view id fall through the switch and
	 * do nothing.
	 */
	public void eventListen(View v){
		switch(v.getId()){
		case R.id.activity_back:
			finish();
			break;
		}
	}
	private class HistoryClick implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				JSONObject obj = list.getJSONObject(position);
				// getInt and getString throw JSONException when a key is missing, which jumps to
				// the catch below, so no dialog is shown for that entry.
				final int vid = obj.getInt("vid");
				final int seasonId = obj.getInt("sid");
				final String name = obj.getString("name");
				final String video_addr = obj.getString("video_addr");
				final String video_addr_high = obj.getString("video_addr_high");
				final String video_addr_super = obj.getString("video_addr_super");
				final String seasonName = obj.getString("season_name");
				final String title = obj.getString("app_title");
				final String appName = obj.getString("app_name");
				// The status picks both the positive button's label and its action: 1 plays the
				// local file, above 1 opens CacheActivity, below 1 starts a new download.
				final int result = DBOpenHelper.getInstance(getApplicationContext()).getVideoCacheStatus(vid);
				String stat = "";
				if(result == 1){
					stat = getString(R.string.had_cached);
				}else if(result > 1){
					stat = getString(R.string.had_add_cached);
				}else{
					stat = getString(R.string.add_cache);
				}
				if(video_addr != null){
					Log.i("aa", "video_addr="+video_addr);
					// The address is lowercased and its query is cut off before the extension
					// test, e.g. "/v/A.MP4?t=1" becomes "/v/a.mp4" and counts as a direct stream.
					String url = video_addr.toLowerCase(Locale.getDefault());
					if(url.indexOf("?") != -1){
						url = url.substring(0, url.indexOf("?"));
					}
					// Addresses that are not m3u8/mp4 are played as web pages
					boolean isWebPage = true;
					if(url.endsWith(".m3u8") || url.endsWith(".mp4")){
						isWebPage = false;
					}
					AlertDialog.Builder build = new AlertDialog.Builder(
							PlayHistoryActivity.this).setTitle(name);
					// Only direct streams get the cache and third-party buttons; web pages get
					// just the online-play button.
					if(!isWebPage){
						build.setPositiveButton(stat, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(result < 1){
									// The download quality comes from the "down_qualit" setting
									// (default 2). An empty addr[0] means no address was chosen,
									// and then nothing happens.
									String[] addr = UtilTools.getSettingAddr(video_addr, video_addr_high, video_addr_super, 
											getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("down_qualit", 2));
									if(!addr[0].equals("")){
										// Below 50,000,000 free bytes a notice dialog is shown
										// instead of starting the download.
										if (UtilTools.getCanUsedSpace(PlayHistoryActivity.this) < 50000000L) {
											new AlertDialog.Builder(PlayHistoryActivity.this)
													.setTitle(getString(R.string.no_space_title))
													.setPositiveButton(getString(R.string.sure), null).show();
										}else{
											new AddCacheUtil(getApplicationContext(), vid, addr[0], 
													seasonId, seasonName, title, name, appName).init();
										}
									}
								}else if(result == 1){
									// An empty path means the cache directory could not be
									// resolved, so only a toast is shown.
									String filePath = UtilTools.getAppFilePath(PlayHistoryActivity.this, "cache");
									if("".equals(filePath)){
										Toast.makeText(PlayHistoryActivity.this, getString(R.string.file_path_error), Toast.LENGTH_SHORT).show();
									}else{
										// The file path follows the video type. For vid 42, type 1
										// gives filePath+"42/42.m3u8" and type 2 gives
										// filePath+"42.mp4". Any other type leaves intentFile
										// empty and nothing is launched, although the history
										// thread has already started.
										int type = UtilTools.getVideoType(video_addr);
										String intentFile = "";
										// The history write runs on its own thread and is not
										// waited for, so it can finish after PlayActivity opens.
										new Thread(new AddPlayHistory(getApplicationContext(), vid, seasonId, 
												name, seasonName, title, appName, video_addr, 
												video_addr_high, video_addr_super)).start();
										if(type == 1){//m3u8
											intentFile = "file://"+filePath+vid+"/"+vid+".m3u8";
										}else if(type == 2){//mp4
											intentFile = "file://"+filePath+vid+".mp4";
										}
										if(!"".equals(intentFile)){
											Intent intent = new Intent(PlayHistoryActivity.this, PlayActivity.class);
											intent.putExtra("intent_string", intentFile);
											intent.putExtra("videoQualit", 0);
											// Local playback sends stat 1 and quality 0, whereas
											// online playback sends stat 0 and the quality parsed
											// from addr[1].
											intent.putExtra("stat", 1);
											intent.putExtra("vid", vid);
											intent.putExtra("name", name);
											intent.putExtra("sid", seasonId);
											intent.putExtra("app_name", appName);
											intent.putExtra("app_name_title", title);
											intent.putExtra("season_name", seasonName);
											intent.putExtra("video_addr", video_addr);
											intent.putExtra("video_addr_high", video_addr_high);
											intent.putExtra("video_addr_super", video_addr_super);
											startActivity(intent);
										}
									}
								}else {
									Intent intent = new Intent(PlayHistoryActivity.this, CacheActivity.class);
									intent.putExtra("show", 1);
									startActivity(intent);
								}
							}
						});
						build.setNeutralButton(R.string.third_play,  new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A network type of 0 is treated as offline. Type 2 is refused
								// below unless the "network_setting" preference is true.
								if (UtilTools.checkNetworkInfo(getApplicationContext()) == 0) {
									Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_LONG).show();
									return;
								}
								if (!"".equals(video_addr.trim())) {
									// Third-party and online playback both use the "play_qualit"
									// setting (default 0), unlike downloads, which use
									// "down_qualit".
									String[] addr = UtilTools.getSettingAddr(video_addr, video_addr_high, video_addr_super, 
											getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("play_qualit", 0));
									if (!addr[0].equals("")) {
										int netWorkType = UtilTools.checkNetworkInfo(PlayHistoryActivity.this);
										if (netWorkType == 0) {
											Toast.makeText(PlayHistoryActivity.this, getString(R.string.no_network), Toast.LENGTH_LONG).show();
											return;
										} else if (netWorkType == 2) {
											if (!getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("network_setting", false)) {
												Toast.makeText(PlayHistoryActivity.this, getString(R.string.set_mobile_no_play_online), Toast.LENGTH_LONG).show();
												return;
											}
										}
										new Thread(new AddPlayHistory(getApplicationContext(), vid, seasonId, 
												name, seasonName, title, appName, video_addr, video_addr_high, 
												video_addr_super)).start();
										Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(
												Uri.parse(addr[0]), "video/*");
										startActivity(intent);
									}
								}
							}
						});
					}
					// Copied into a final local so the anonymous listener below can capture it.
					final boolean isHtml = isWebPage;
					build.setNegativeButton("在线播放", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (UtilTools.checkNetworkInfo(getApplicationContext()) == 0) {
								Toast.makeText(getApplicationContext(), getString(R.string.no_network), Toast.LENGTH_LONG).show();
								return;
							}
							if (!"".equals(video_addr.trim())) {
								String[] addr = UtilTools.getSettingAddr(video_addr, video_addr_high, video_addr_super, 
										getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("play_qualit", 0));
								if (!addr[0].equals("")) {
									int netWorkType = UtilTools.checkNetworkInfo(PlayHistoryActivity.this);
									if (netWorkType == 0) {
										Toast.makeText(PlayHistoryActivity.this, getString(R.string.no_network), Toast.LENGTH_LONG).show();
										return;
									} else if (netWorkType == 2) {
										if (!getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("network_setting", false)) {
											Toast.makeText(PlayHistoryActivity.this, getString(R.string.set_mobile_no_play_online), Toast.LENGTH_LONG).show();
											return;
										}
									}
									new Thread(new AddPlayHistory(getApplicationContext(), vid, seasonId, 
											name, seasonName, title, appName, video_addr, video_addr_high, 
											video_addr_super)).start();
									// Direct streams go to PlayActivity with the full entry
									// metadata. Web pages open in WebPlayActivity with only the
									// URL.
									if(!isHtml){
										Intent intent = new Intent(PlayHistoryActivity.this, PlayActivity.class);
										intent.putExtra("intent_string", addr[0]);
										// addr[1] must be an integer string, otherwise parseInt
										// throws NumberFormatException.
										intent.putExtra("videoQualit", Integer.parseInt(addr[1]));
										intent.putExtra("stat", 0);
										intent.putExtra("vid", vid);
										intent.putExtra("name", name);
										intent.putExtra("sid", seasonId);
										intent.putExtra("app_name", appName);
										intent.putExtra("season_name", seasonName);
										intent.putExtra("app_name_title", title);
										intent.putExtra("video_addr", video_addr);
										intent.putExtra("video_addr_high", video_addr_high);
										intent.putExtra("video_addr_super", video_addr_super);
										startActivity(intent);
									}else{
										startActivity(new Intent(PlayHistoryActivity.this, 
												WebPlayActivity.class).putExtra("url", addr[0]));
									}
								}
							}
						}
					});
					build.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	private class HistoryAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject obj = null;
			try {
				// Returns null when the element at this position is not a JSON object, because the
				// exception is only logged.
				obj = list.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, which matches the array index used by
			// HistoryClick.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder hold = null;
			// A new row is inflated and its TextViews cached in a Holder only when no recycled
			// view is supplied; recycled rows reuse the tag.
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.history_inflate, null);
				hold = new Holder();
				hold.title = (TextView)convertView.findViewById(R.id.history_title);
				hold.show = (TextView)convertView.findViewById(R.id.history_show);
				hold.name = (TextView)convertView.findViewById(R.id.history_name);
				hold.time = (TextView)convertView.findViewById(R.id.history_time);
				convertView.setTag(hold);
			}else{
				hold = (Holder)convertView.getTag();
			}
			try {
				JSONObject obj = list.getJSONObject(position);
				hold.title.setText(obj.getString("app_title"));
				// Row 0 is labelled "last played" with its own colour and every later row "play
				// time". Both text and colour are reset on each bind because recycled views keep
				// old values.
				if(position == 0){
					hold.show.setText("上次播放");
					hold.show.setTextColor(getResources().getColor(R.color.history_show_first));
				}else{
					hold.show.setText("播放时间");
					hold.show.setTextColor(getResources().getColor(R.color.history_show));
				}
				int backGround = R.drawable.history_i;
				// Backgrounds alternate with the position, even rows history_i and odd rows
				// history_j. The initial value above is always overwritten.
				if(position%2 == 0){
					backGround = R.drawable.history_i;
				}else{
					backGround = R.drawable.history_j;
				}
				convertView.setBackgroundResource(backGround);
				hold.name.setText(obj.getString("season_name")+": "+obj.getString("name"));
				// The stored time string is shown as is, without formatting.
				hold.time.setText(obj.getString("time"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			return convertView;
		}
		/**
		 * Caches the four TextViews of a row so getView avoids repeated findViewById lookups.
		 */
		private class Holder{
			TextView title,show,name,time;
		}
		
	}
}
