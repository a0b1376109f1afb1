/*
 * Shows one title's details and episodes by loading a JSON document, over HTTP on a worker thread
 * or from a cached file, into the shared data field and then posting a message to DetailHander.
 * The message's what value picks how the UI thread uses that text: 0 builds the header and season
 * buttons, 1 replaces the episode list, and -1 reports failure. Tapping an episode opens a dialog
 * that can queue a download, play a cached copy, hand the URL to another player or stream it. The
 * favourite button toggles a database row and sends a statistics request.
 */
package com.brivolio.android.dmvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends Activity {
	
	/**
	 * Blocking loading dialog shown in onCreate; whichever of initUi or the -1 handler branch runs
	 * first dismisses it and sets it to null so the other skips it.
	 */
	private ProgressDialog pd;
	//页面类型 0:详情页，1:动漫剧季页
	private int type = 0;
	private String appName;
	private String title;
	private String seasonName;
	/**
	 * Id of the selected season; sent in the season request, part of the cache file name, and
	 * passed on to downloads and play history.
	 */
	private int seasonId;
	/**
	 * View id of the highlighted season button (12345 plus its index), kept so SeasonListen can
	 * find it again and unhighlight it.
	 */
	private int scrollSeasonId;
	/**
	 * Raw JSON text handed from the loader thread to the UI thread through this field; initUi and
	 * freshListView set it to null once parsed.
	 */
	private String data;
	private Handler handler;
	/**
	 * Multi-line text for the introduction dialog, built by initUi and null until then.
	 */
	private String detailInfo;
	private String introduc;
	/**
	 * Cover image URL, stored with the favourite row.
	 */
	private String img;
	/**
	 * Rows backing simpleAdapter; each map holds id, name and three video addresses, of which only
	 * name is drawn in the row.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	private SimpleAdapter simpleAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		
		// Not cancelable, so the user waits until the first load succeeds or fails.
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading_data));
		pd.setCancelable(false);
		pd.show();
		
		appName = getIntent().getStringExtra("app_name");
		title = getIntent().getStringExtra("title");
		
		TextView text = (TextView)findViewById(R.id.detail_title);
		text.setText(title);
		
		ImageButton imgBtn = (ImageButton)findViewById(R.id.detail_favor);
		// Tag 1 means already a favourite and 0 means not; eventListen reads the tag back as the
		// state, and the drawable shows the action a tap would take.
		if(DBOpenHelper.getInstance(this).checkFavor(appName)) {
			imgBtn.setBackgroundResource(R.drawable.favor_cancle);
			imgBtn.setTag(1);
		}else {
			imgBtn.setBackgroundResource(R.drawable.favor);
			imgBtn.setTag(0);
		}
		
		simpleAdapter = new SimpleAdapter(this, list, R.layout.detail_video_inflate, new String[]{"name"}, new int[]{R.id.detail_play});
		ListView listview = (ListView)findViewById(R.id.detail_listview);
		listview.setAdapter(simpleAdapter);
		listview.setOnItemClickListener(new VideoListen());
		
		// Created on the UI thread, so messages sent from the loader thread are handled there; it
		// must exist before getData runs because the loaders post to it.
		handler = new DetailHander(this);
		getData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd under the same page label so the statistics library can time the
		// visit.
		StatService.onPageStart(this, "详情页");
	}
 
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "详情页");
	}
	
	/**
	 * 按钮监听
	 **/
	public void eventListen(View view) {
		switch (view.getId()) {
		case R.id.activity_back://返回
			finish();
			break;
		case R.id.introduc://简介
			View layout = this.getLayoutInflater().inflate(R.layout.introduc, null);
			TextView text = (TextView)layout.findViewById(R.id.intro_1);
			text.setText(title);
			text = (TextView)layout.findViewById(R.id.intro_2);
			text.setText(detailInfo);
			text = (TextView)layout.findViewById(R.id.intro_3);
			text.setText(introduc);
			
			new AlertDialog.Builder(this).setView(layout)
				.setPositiveButton(getString(R.string.close), null).show();
			break;
		case R.id.detail_favor://收藏
			ImageButton imgBtn = (ImageButton)findViewById(R.id.detail_favor);
			// Reads back the 0/1 state tagged in onCreate or by an earlier tap.
			int stat = Integer.parseInt(imgBtn.getTag().toString());
			if(stat == 1) {
				imgBtn.setBackgroundResource(R.drawable.favor);
				imgBtn.setTag(0);
				DBOpenHelper.getInstance(this).delFavorData(appName);
				Toast.makeText(this, getString(R.string.favor_cancle_success), Toast.LENGTH_LONG).show();
			}else {
				imgBtn.setBackgroundResource(R.drawable.favor_cancle);
				imgBtn.setTag(1);
				// Row values are appName, img and title; img is still null if initUi has not
				// parsed the cover yet.
				DBOpenHelper.getInstance(this).insertFavorData(new String[]{appName, img, title});
				Toast.makeText(this, getString(R.string.favor_success), Toast.LENGTH_LONG).show();
				
				// Only adding a favourite is reported; removing one sends nothing.
				statisticsFavor();
			}
 			break;
 
		default:
			break;
		}
		
	}
	
	/**
	 * A network status of 0 skips the request and reads the cache directly on the caller's thread;
	 * any other status fetches on a worker thread.
	 */
	private void getData() {
		int status = UtilTools.checkNetworkInfo(this);
		if(status == 0) {
			getDataFromLocal();
		}else {
			getDataFromWeb();
		}
	}
	
	/**
	 * The type-0 URL returns a detail document; the type-1 URL returns only one season's episodes.
	 * The response is written to the cache under the same name getDataFromLocal reads. For
	 * example, appName "abc" with season 7 gives "detail_abc_7". A non-200 reply, an empty body or
	 * an exception falls back to the cache, still on the worker thread.
	 */
	private void getDataFromWeb() {
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					String path = "";
					if(type == 0) {
						path = getString(R.string.url_dmvideo) + "detail2?app=" + appName;
					}else {
						path = getString(R.string.url_dmvideo) + "season?id=" + seasonId + "&app_name=" + appName;
					}
					conn = (HttpURLConnection)new URL(path).openConnection();
					conn.setConnectTimeout(5 * 1000);
					conn.setReadTimeout(5 * 1000);
					int code = conn.getResponseCode();
					if(code == 200) {
						byte[] bb = UtilTools.read(conn.getInputStream());
						data = new String(bb);
						if(!"".equals(data)) {
							String sdcardPath = UtilTools.getAppFilePath(DetailActivity.this, "data");
							if(!"".equals(sdcardPath)) {
								File file = new File(sdcardPath);
								if(!file.exists()) {
									file.mkdirs();
								}
								file = new File(file, type == 0 ? ("detail_" + appName) : 
								(("detail_" + appName + "_" + seasonId)));
								try {
									UtilTools.saveStringToFile(file, data);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}	
							// The message what equals type, so the handler parses with initUi for
							// 0 or freshListView for 1; it is sent even when saving the cache
							// failed.
							handler.sendEmptyMessage(type);
						}else {
							getDataFromLocal();
						}
					}else {
						getDataFromLocal();
					}
				} catch (Exception e) {
					e.printStackTrace();
					getDataFromLocal();
				} finally {
					if(conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Reads the cache file getDataFromWeb writes and sends -1 when the folder, the file or its
	 * text is missing, else sends type. It runs on the UI thread when called from getData and on
	 * the worker thread when the web load falls back to it.
	 */
	private void getDataFromLocal() {
		try {
			String sdcardPath = UtilTools.getAppFilePath(this, "data");
			if(!"".equals(sdcardPath)) {
				File file = new File(sdcardPath);
				if(!file.exists()) {
					handler.sendEmptyMessage(-1);
				}else {
					file = new File(file, type == 0 ? ("detail_" + appName) : 
								(("detail_" + appName + "_" + seasonId)));
					if(!file.exists()) {
						handler.sendEmptyMessage(-1);
					}else {
						try {
							// A failed read leaves data unchanged; after an earlier parse it is
							// null, so the check below sends -1.
							data = UtilTools.readStringFromFile(file);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(data == null || "".equals(data)) {
							handler.sendEmptyMessage(-1);
						}else {
							handler.sendEmptyMessage(type);
						}
					}
				}
			}else {
				handler.sendEmptyMessage(-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the type-0 document: result.info fills the cover, counts and introduction text, and
	 * result.season becomes one button per season. Parse errors are only logged, and the finally
	 * block closes the loading dialog on every path, including the early returns.
	 */
	private void initUi() {
		try {
			if(data == null || "".equals(data)) {
				return;
			}
			JSONObject json = new JSONObject(data);
			// Cleared once parsed, so each later message works on text its own load wrote.
			data = null;
			if(json.getInt("error_code") != 0) {
				return;
			}
			JSONObject info = json.getJSONObject("result").getJSONObject("info");
			JSONArray arr = json.getJSONObject("result").getJSONArray("season");
			
			//封面图
			SmartImageView icon = (SmartImageView)findViewById(R.id.detail_icon);
			img = info.getString("img");
			icon.setImageUrl(img,R.drawable.tv);
			
			introduc = info.getString("intro");
			//播放收藏数
			TextView text = (TextView)findViewById(R.id.detail_count);
			StringBuilder sb = new StringBuilder();
			sb.append("播放: ");
			sb.append(info.getInt("playCount"));
			sb.append("  收藏: ");
			sb.append(info.getInt("favorCount"));
			text.setText(sb.toString());
			
			sb = new StringBuilder();
			sb.append("出品:    ");
			sb.append(info.getString("born"));
			sb.append("\n\n");
			sb.append("播放: ");
			sb.append(info.getInt("playCount"));
			sb.append("\n\n");
			sb.append("主角:    ");
			// protagonist, type and director hold JSON array text; joining with spaces and
			// stripping quotes turns ["A","B"] into A B.
			sb.append(new JSONArray(info.getString("protagonist")).join(" ").replace("\"", ""));
			sb.append("\n\n");
			sb.append("类型:    ");
			sb.append(new JSONArray(info.getString("type")).join(" ").replace("\"", ""));
			sb.append("\n\n");
			sb.append("导演:    ");
			sb.append(new JSONArray(info.getString("director")).join(" ").replace("\"", ""));
			detailInfo = sb.toString();
			
			if(arr != null && arr.length() > 0) {
				LinearLayout layout = (LinearLayout)findViewById(R.id.detail_season);
				int size = arr.length();
				JSONObject obj = null;
				String name;
				Button season = null;
				LinearLayout.LayoutParams lp;
				for(int i = 0; i < size; i++) {
					obj = arr.getJSONObject(i);
					season = new Button(this);
					lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT, 17.0f);
	 				season.setLayoutParams(lp);
					season.setPadding(10, 5, 10, 5);
					name = obj.getString("name");
					season.setText(name);
					//动漫季id
					season.setTag(-1, obj.getInt("id"));
					//动漫季名称
					season.setTag(-2, name);
					season.setOnClickListener(new SeasonListen());
					// Ids start at 12345 and rise with the index, so scrollSeasonId can locate a
					// button again through findViewById.
					season.setId(12345 + i);
					// The first season starts selected: its id and name become current and its
					// episodes fill the list, while the other seasons' lists are not read here and
					// are fetched when their button is clicked.
					if(i == 0) {
						seasonName = name;
						seasonId = obj.getInt("id");
						scrollSeasonId = 12345 + i;
						season.setBackgroundResource(R.drawable.detail_season_bg);
						season.setTextColor(Color.WHITE);
					}else {
						season.setBackgroundColor(Color.TRANSPARENT);
					}
					layout.addView(season);
					
					if(i == 0) {
						JSONArray videoArr = obj.getJSONArray("list");
						if(videoArr != null && videoArr.length() > 0) {
							int videoSize = videoArr.length();
							Map<String, Object> map = null;
							for(int j = 0; j < videoSize; j++) {
								map = new HashMap<String, Object>();
								JSONObject video = videoArr.getJSONObject(j);
								map.put("id", video.getInt("id"));
								map.put("name", video.getString("name"));
								map.put("video_addr", video.getString("video_addr"));
								map.put("video_addr_high", video.getString("video_addr_high"));
								map.put("video_addr_super", video.getString("video_addr_super"));
								list.add(map);
							}
							simpleAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(pd != null) {
				pd.dismiss();
				pd = null;
			}
		}
	}
	
	/**
	 * Handles a type-1 reply, whose result is a bare array of episodes, by clearing the rows and
	 * rebuilding them from that array.
	 */
	private void freshListView() {
		try {
			list.clear();
			JSONObject json = new JSONObject(data);
			data = null;
			if(json.getInt("error_code") == 0) {
				JSONArray arr = json.getJSONArray("result");
				JSONObject obj = null;
				Map<String, Object> map = null;
 				for(int i = 0, size = arr.length(); i < size; i++) {
					map = new HashMap<String, Object>();
					obj = arr.getJSONObject(i);
					map.put("id", obj.getInt("id"));
					map.put("name", obj.getString("name"));
					map.put("video_addr", obj.getString("video_addr"));
					map.put("video_addr_high", obj.getString("video_addr_high"));
					map.put("video_addr_super", obj.getString("video_addr_super"));
					list.add(map);
				}
				simpleAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds the activity weakly so a pending message does not keep a finished activity alive;
	 * messages that arrive after it is collected are dropped.
	 */
	static class DetailHander extends Handler {
		private WeakReference<DetailActivity> activityRef;
		
		public DetailHander(DetailActivity activity) {
			activityRef = new WeakReference<DetailActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			DetailActivity act = activityRef.get();
			if(act == null) {
				return;
			}
			switch (msg.what) {
			case 0://详情页数据
				act.initUi();
				break;
			case 1://动漫季页数据
				act.freshListView();
				break;
			// Failure: closes the loading dialog if still open and rechecks the network, showing
			// no_network for status 0 and network_timeout otherwise.
			case -1:
				if(act.pd != null) {
					act.pd.dismiss();
					act.pd = null;
				}
				int status = UtilTools.checkNetworkInfo(act);
				if(status == 0) {
					Toast.makeText(act, act.getString(R.string.no_network), Toast.LENGTH_LONG).show();
				}else {
					Toast.makeText(act, act.getString(R.string.network_timeout), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	class SeasonListen implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Clicking the season that is already highlighted does nothing.
			if(view.getId() != scrollSeasonId) {
				Button oldBtn = (Button)findViewById(scrollSeasonId);
				oldBtn.setBackgroundColor(Color.TRANSPARENT);
				oldBtn.setTextColor(Color.BLACK);
				
				seasonId = Integer.parseInt(view.getTag(-1).toString());
				seasonName = view.getTag(-2).toString();
				Button newBtn = (Button)view;
				newBtn.setBackgroundResource(R.drawable.detail_season_bg);
				newBtn.setTextColor(Color.WHITE);
				scrollSeasonId = newBtn.getId();
				
				// From here on every load is a season load, so replies go to freshListView and the
				// cache name gains the season id.
				type = 1;
				getData();
			}
		}
	}
	
	class VideoListen implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			final int vid = Integer.parseInt(list.get(position).get("id").toString());
			final String name = list.get(position).get("name").toString();
			final String video_addr = list.get(position).get("video_addr").toString();
			final String video_addr_high = list.get(position).get("video_addr_high").toString();
			final String video_addr_super = list.get(position).get("video_addr_super").toString();
			
			// The cache status sets the first button's label and action: 1 plays the cached copy,
			// above 1 opens the cache screen, and anything lower queues a download.
			final int result = DBOpenHelper.getInstance(getApplicationContext()).getVideoCacheStatus(vid);
			String text = "";
			boolean isWebPage = true;
			if(result == 1) {
				text = getString(R.string.had_cached);
			}else if(result > 1) {
				text = getString(R.string.had_add_cached);
			}else {
				text = getString(R.string.add_cache);
			}
			
			if(video_addr != null) {
				Log.i(MainActivity.TAG, "video_addr=" + video_addr);
				// The query string is cut and case ignored before the suffix test, so a.MP4?t=1
				// counts as a direct file; any other address is treated as a web page and gets
				// only the online-play button.
				String url = video_addr.toLowerCase(Locale.getDefault());
				if(url.indexOf("?") != -1) {
					url = url.substring(0, url.indexOf("?"));
				}
				if(url.endsWith(".m3u8") || url.endsWith(".mp4")) {
					isWebPage = false;
				}
				// Copied to a final local so the listener below can read it.
				final boolean isHtml = isWebPage;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this).setTitle(name);
				if(!isWebPage) {
					builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							if(result < 1) {
								// The down_qualit preference (default 2) picks one of the three
								// addresses; an empty first element means none is usable and
								// nothing happens.
								String[] vq_url = UtilTools.getSettingAddr(video_addr, video_addr_high, video_addr_super,
									getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("down_qualit", 2));
								if(!vq_url[0].equals("")) {
									long canUseSpace = UtilTools.getCanUsedSpace(DetailActivity.this);
									// Queues the download only when getCanUsedSpace reports at
									// least 50,000,000; otherwise only a notice dialog is shown.
									if(canUseSpace < 50*1000*1000) {
										new AlertDialog.Builder(DetailActivity.this).setTitle(getString(R.string.no_space_title))
										.setPositiveButton(getString(R.string.sure), null).show();
									}else {
										AddCacheUtil add = new AddCacheUtil(getApplicationContext(), vid, vq_url[0], 
												seasonId, seasonName, title, name, appName);
 										add.init();
									}
								}
 							}else if(result == 1) {
 								// Shadows the type field. 1 means an m3u8 inside a per-video
 								// folder and 2 a single mp4, so vid 42 gives 42/42.m3u8 or 42.mp4
 								// after the cache path; any other value leaves con empty and
 								// nothing starts.
 								int type = UtilTools.getVideoType(video_addr);
 								String sdcardPath = UtilTools.getAppFilePath(DetailActivity.this, "cache");
 								if("".equals(sdcardPath)) {
 									Toast.makeText(DetailActivity.this, DetailActivity.this.getString(R.string.file_path_error), 
 											Toast.LENGTH_SHORT).show();
 								}else {
 									String con = "";
 									if(type == 1) {
 										con = "file://" + sdcardPath + vid + "/" + vid + ".m3u8";
 									}else if(type == 2) {
 										con = "file://" + sdcardPath + vid + ".mp4";
 									}
 									if(!"".equals(con)) {
 										// Play history is written on its own thread so the click
 										// handler returns at once.
 										new Thread(new AddPlayHistory(getApplicationContext(), 
 												vid, seasonId, name, seasonName, title, appName, 
 												video_addr, video_addr_high, video_addr_super)).start();
 	 									
 	 									Intent intent = new Intent(DetailActivity.this, PlayActivity.class);
 	 									intent.putExtra("intent_string", con);
 	 									intent.putExtra("videoQualit", 0);
 	 									// stat 1 and quality 0 mark local playback; the streaming
 	 									// branch below passes stat 0 and the chosen quality index.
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
 								Intent intent = new Intent(DetailActivity.this, CacheActivity.class);
 								intent.putExtra("show", 1);
								startActivity(intent);
  							}
						}
					});
					builder.setNeutralButton(R.string.third_play, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int status = UtilTools.checkNetworkInfo(getApplicationContext());
								if(status == 0) {
									Toast.makeText(getApplicationContext(), getString(R.string.no_network), 
											Toast.LENGTH_LONG).show();
								}else {
									if("".equals(video_addr.trim())) {
										return;
									}
									String[] vq_url = UtilTools.getSettingAddr(video_addr, video_addr_high, video_addr_super,
											getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("play_qualit", 0));
									if(!vq_url[0].equals("")) {
										// Status 2 is refused unless the network_setting
										// preference is true; status 0 stops with no_network
										// again.
										int play_status = UtilTools.checkNetworkInfo(DetailActivity.this);
										if(play_status == 0) {
											Toast.makeText(DetailActivity.this, getString(R.string.no_network), Toast.LENGTH_LONG).show();
										}else if(play_status == 2 && 
												!getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("network_setting", false)){
											Toast.makeText(DetailActivity.this, getString(R.string.set_mobile_no_play_online), Toast.LENGTH_LONG).show();
										}else {
											new Thread(new AddPlayHistory(getApplicationContext(), vid, seasonId, name,
												seasonName, title, appName, video_addr, video_addr_high, video_addr_super)).start();
												startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(vq_url[0]),"video/*"));
										}
									}
								}
							}
					});
				}
				// Shown for every episode: direct files play in PlayActivity with the quality
				// index parsed from vq_url[1], other addresses open in WebPlayActivity.
				builder.setNegativeButton("在线播放", new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int status = UtilTools.checkNetworkInfo(getApplicationContext());
						if(status == 0) {
							Toast.makeText(getApplicationContext(), getString(R.string.no_network), 
									Toast.LENGTH_LONG).show();
						}else {
							if("".equals(video_addr.trim())) {
								return;
							}
							// Uses play_qualit (default 0), not the download preference.
							String[] vq_url = UtilTools.getSettingAddr(video_addr, video_addr_high, video_addr_super,
									getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("play_qualit", 0));
							if(!vq_url[0].equals("")) {
								int play_status = UtilTools.checkNetworkInfo(DetailActivity.this);
								if(play_status == 0) {
									Toast.makeText(DetailActivity.this, getString(R.string.no_network), Toast.LENGTH_LONG).show();
								}else if(play_status == 2 && 
										!getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("network_setting", false)){
									Toast.makeText(DetailActivity.this, getString(R.string.set_mobile_no_play_online), Toast.LENGTH_LONG).show();
								}else {
									new Thread(new AddPlayHistory(getApplicationContext(), vid, seasonId, name,
									seasonName, title, appName, video_addr, video_addr_high, video_addr_super)).start();
									if(!isHtml) {
										Intent intent = new Intent(DetailActivity.this, PlayActivity.class);
										intent.putExtra("intent_string", vq_url[0]);
										intent.putExtra("videoQualit", Integer.parseInt(vq_url[1]));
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
									}else {
										startActivity(new Intent(DetailActivity.this, WebPlayActivity.class)
										.putExtra("url", vq_url[0]));
									}
								}
							}
						}
					}
				});
				builder.show();
			}
		}
	}
	
	/**
	 * Fire-and-forget request: reading the response code makes the connection send it, the body is
	 * ignored, and any error is only logged.
	 */
	private void statisticsFavor() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = getString(R.string.statistics_favor);
					HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
					conn.setConnectTimeout(5 * 1000);
					conn.setReadTimeout(5 * 1000);
					conn.getResponseCode();
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
 			}
		}).start();
	}
	
}
