/*
 * Runs a two-tab screen of video caches: finished items grouped by app_title on one tab, and
 * unfinished downloads (status above 1) on the other, both read from DBOpenHelper and shown
 * through check-capable adapters. Selection state, the unfinished list and the handler are static,
 * so the static CacheHander and other code can reach them without holding the activity. Deletes
 * run on background threads that remove rows through runOnUiThread and then post a handler code to
 * finish the UI. RateThread samples TrafficStats once a second and posts the rate as code -2.
 */
package com.brivolio.android.dmvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

@SuppressWarnings("deprecation")
public class CacheActivity extends Activity {
	/**
	 * Finished groups from getCachedGroup; each map carries at least "app_title" and a "count"
	 * that is summed for the tab title.
	 */
	private ArrayList<Map<String, Object>> listLeft;
	/**
	 * Rows with status above 1, where 2 is paused, 3 waiting and 4 downloading; freshCacheingData
	 * adds "name", "percent" and "stat" to each map.
	 */
	static ArrayList<Map<String, Object>> listRight;
	/**
	 * Keys are list positions and values their checked state; null outside edit mode and reset by
	 * onPause and cancleEdit.
	 */
	static SparseBooleanArray leftChecked, rightChecked;
	static boolean leftCheckable, rightCheckable;
	private LinearLayout left, right, cache_left_layout, cache_right_layout;
	private ListView leftCon, rightCon;
	private LeftCheckedAdapter leftCheckedAdapter;
	private RightCheckedAdapter rightCheckedAdapter;
	/**
	 * One dialog slot shared by every operation, so a new dialog replaces the reference to any
	 * earlier one still showing.
	 */
	private ProgressDialog pd;
	/**
	 * At most one sampler is kept; initRate stops the previous one before starting another.
	 */
	private RateThread rateThread;
	/**
	 * Replaced on every onCreate, so messages go to the handler of the latest instance.
	 */
	static Handler cacheHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_cache);
		// The handler holds the activity only weakly.
		cacheHandler = new CacheHander(this);
	}

	@Override
	public void onResume() {
		// Views are looked up again on every resume because onPause nulls them.
		super.onResume();
		StatService.onPageStart(this, "缓存");
		left = (LinearLayout) findViewById(R.id.has_cache);
		right = (LinearLayout) findViewById(R.id.caching);
		cache_left_layout = (LinearLayout) findViewById(R.id.cache_left_layout);
		cache_right_layout = (LinearLayout) findViewById(R.id.cache_right_layout);
		leftCon = (ListView) findViewById(R.id.has_cache_con);
		rightCon = (ListView) findViewById(R.id.caching_con);
		// The "show" extra picks the tab: 0 or a missing extra shows finished caches, 1 shows
		// downloads.
		int status = getIntent().getIntExtra("show", 0);
		changeChecked(status);
		FileDownManage.getInstance(getApplicationContext()).start();
	}

	@Override
	public void onPause() {
		// Clears the static selection and edit flags so a later visit starts outside edit mode,
		// and stops the sampler thread; listLeft is not cleared here.
		super.onPause();
		StatService.onPageEnd(this, "缓存");
		listRight = null;
		leftChecked = rightChecked = null;
		leftCheckable = rightCheckable = false;
		left = right = null;
		cache_left_layout = cache_right_layout = null;
		leftCon = rightCon = null;
		rightCheckedAdapter = null;
		leftCheckedAdapter = null;
		if (rateThread != null) {
			rateThread.stopRate();
			rateThread = null;
		}
	}

	/**
	 * Switching tabs drops the other tab's list and adapter and leaves edit mode on both buttons;
	 * a type other than 0 or 1 changes nothing.
	 */
	private void changeChecked(int type) {
		if (type == 0) {
			rightCheckedAdapter = null;
			listRight = null;
			rightCheckable = false;
			cache_left_layout.setVisibility(View.VISIBLE);
			cache_right_layout.setVisibility(View.GONE);
			left.setBackgroundResource(R.drawable.cache_title_focus);
			right.setBackgroundResource(R.drawable.cache_title);
			findViewById(R.id.edit_cache).setVisibility(View.VISIBLE);
			findViewById(R.id.finish_cache).setVisibility(View.GONE);
			findViewById(R.id.edit_bottom_left).setVisibility(View.GONE);
			initCachedList();
			TextView textMem = (TextView) findViewById(R.id.sdcard_info1);
			String sdcardInfo = getCardinfo();
			// getCardinfo returns an empty string when storage is not mounted, so the storage line
			// is hidden.
			if (sdcardInfo.equals("")) {
				textMem.setVisibility(View.GONE);
			} else {
				textMem.setText(sdcardInfo);
			}
		} else if (type == 1) {
			leftCheckedAdapter = null;
			listLeft = null;
			leftCheckable = false;
			cache_right_layout.setVisibility(View.VISIBLE);
			cache_left_layout.setVisibility(View.GONE);
			left.setBackgroundResource(R.drawable.cache_title);
			right.setBackgroundResource(R.drawable.cache_title_focus);
			findViewById(R.id.edit_cache).setVisibility(View.VISIBLE);
			findViewById(R.id.finish_cache).setVisibility(View.GONE);
			findViewById(R.id.edit_bottom_right).setVisibility(View.GONE);
			findViewById(R.id.function_cacheing).setVisibility(View.VISIBLE);
			initCachingList();
		}
	}

	/**
	 * Dispatches clicks by view id; ids not listed fall through to default and do nothing.
	 */
	public void eventListen(View target) {
		switch (target.getId()) {
		case R.id.edit_cache:
			delCache();
			break;
		case R.id.finish_cache:
			cancleEdit();
			break;
		case R.id.has_cache:
			changeChecked(0);
			break;
		case R.id.caching:
			changeChecked(1);
			break;
		case R.id.edit_bottom_left:
			// size() counts entries whose value turned false too, so the delete loops still check
			// valueAt for each one.
			if (leftChecked != null && leftChecked.size() > 0) {
				leftDelete();
			}
			break;
		case R.id.edit_bottom_right:
			if (rightChecked != null && rightChecked.size() > 0) {
				rightDelete();
			}
			break;
		// Moves every paused row (2) to waiting (3); the manager is started and the list rebuilt
		// only when at least one row changed.
		case R.id.all_start:
			if (listRight != null && listRight.size() > 0) {
				pd = new ProgressDialog(CacheActivity.this);
				pd.setCancelable(false);
				pd.setMessage("处理中...");
				pd.show();
				boolean startDown = false;
				for (int i = 0, j = listRight.size(); i < j; i++) {
					if ((Integer) listRight.get(i).get("status") == 2) {
						startDown = true;
						DBOpenHelper.getInstance(CacheActivity.this)
								.updateStatus(
										(Integer) listRight.get(i).get("vid"), 3);
					}
				}
				if (startDown) {
					FileDownManage.getInstance(getApplicationContext()).start();
					initCachingList();
					rightCheckedAdapter.notifyDataSetChanged();
				}
				// The dialog closes on a fixed 500 ms timer, not when the work ends.
				Handler cancelHander = new Handler();
				cancelHander.postDelayed(new Runnable() {
					public void run() {
						pd.dismiss();
						pd = null;
						Toast.makeText(CacheActivity.this, "操作已完成",
								Toast.LENGTH_SHORT).show();
					}
				}, 500);
			} else {
				Toast.makeText(this, "没有可操作的视频", Toast.LENGTH_SHORT).show();
			}
			break;
		// Every waiting or downloading row (3 or 4) goes to paused (2); for statuses [2,3,4] all
		// become 2 and, because one was 4, the manager is restarted and the sampler stopped.
		case R.id.all_pause:
			if (listRight != null && listRight.size() > 0) {
				pd = new ProgressDialog(CacheActivity.this);
				pd.setCancelable(false);
				pd.setMessage("处理中...");
				pd.show();
				boolean pauseDown = false;
				for (int i = 0, j = listRight.size(); i < j; i++) {
					int stat = (Integer) listRight.get(i).get("status");
					if (stat > 2) {
						DBOpenHelper.getInstance(CacheActivity.this)
								.updateStatus(
										(Integer) listRight.get(i).get("vid"), 2);
						if (stat == 4) {
							pauseDown = true;
						}
					}
				}
				if (pauseDown) {
					FileDownManage.getInstance(getApplicationContext())
							.reStart();
					if (rateThread != null) {
						rateThread.stopRate();
						rateThread = null;
					}
				}
				// The list is rebuilt even when nothing was downloading, because waiting rows also
				// changed to paused.
				initCachingList();
				rightCheckedAdapter.notifyDataSetChanged();
				Handler cancelHander = new Handler();
				cancelHander.postDelayed(new Runnable() {
					public void run() {
						pd.dismiss();
						pd = null;
						Toast.makeText(CacheActivity.this, "操作已完成",
								Toast.LENGTH_SHORT).show();
					}
				}, 800);
			} else {
				Toast.makeText(this, "没有可操作的视频", Toast.LENGTH_SHORT).show();
			}
			break;
		// Marks every position checked, then asks for confirmation before rightDelete removes them
		// all.
		case R.id.all_clear:
			if (listRight != null && listRight.size() > 0) {
				if (rightChecked == null) {
					// An anonymous subclass whose initializer fills positions 0 to size-1 with
					// true.
					rightChecked = new SparseBooleanArray() {
						{
							for (int i = 0, j = listRight.size(); i < j; i++) {
								put(i, true);
							}
						}
					};
				} else {
					rightChecked.clear();
					for (int i = 0, j = listRight.size(); i < j; i++) {
						rightChecked.put(i, true);
					}
				}
				new AlertDialog.Builder(this)
						.setTitle("确定要全部清除吗?")
						.setPositiveButton(getString(R.string.sure),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										rightDelete();
									}
								})
						.setNegativeButton(getString(R.string.cancle), null)
						.show();
			} else {
				Toast.makeText(this, "没有可操作的视频", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reloads rows with status above 1, sets both tab counts (unfinished from the list size,
	 * finished from a status=1 count) and, when rows exist, builds a new adapter and click
	 * listener.
	 */
	private void initCachingList() {
		listRight = DBOpenHelper.getInstance(this).getCacheItem(
				" where status>1");
		TextView cachingText = (TextView) findViewById(R.id.caching_text);
		cachingText.setText(getString(R.string.caching) + "(" + listRight.size() + ")");
		TextView cachedText = (TextView) findViewById(R.id.has_cache_text);
		cachedText.setText(getString(R.string.had_cache) + "("
				+ DBOpenHelper.getInstance(this).getCacheItemCount(" where status=1") + ")");
		if (listRight.size() == 0) {
			rightCon.setVisibility(View.GONE);
			findViewById(R.id.right_none).setVisibility(View.VISIBLE);
		} else {
			rightCon.setVisibility(View.VISIBLE);
			findViewById(R.id.right_none).setVisibility(View.GONE);
			freshCacheingData();
			rightCheckedAdapter = new RightCheckedAdapter(this, listRight);
			rightCon.setAdapter(rightCheckedAdapter);
			rightCon.setOnItemClickListener(new RightItemClick());
		}
	}

	/**
	 * Adds display fields to each row: "name" joins season_name and title, and "percent" is
	 * csize/fsize as a whole number, so 250 of 1000 gives "25" while fsize 0 keeps it at "0".
	 */
	private void freshCacheingData() {
		Map<String, Object> map;
		for (int i = 0, j = listRight.size(); i < j; i++) {
			map = listRight.get(i);
			map.put("name", map.get("season_name") + " : " + map.get("title"));
			float p = 0;
			float csize = (Integer) map.get("csize");
			float fsize = (Integer) map.get("fsize");
			if (fsize > 0f)
				p = csize / fsize * 100;
			map.put("percent", String.valueOf((int) p));
			String stat = "";
			switch ((Integer) map.get("status")) {
			case 2:
				stat = "暂停";
				break;
			case 3:
				stat = "等待中";
				break;
			case 4:
				stat = "下载中";
				// Each downloading row restarts the sampler through initRate, which stops the
				// previous thread first.
				initRate();
			}
			// A status outside 2 to 4 gets an empty label.
			map.put("stat", stat);
			listRight.set(i, map);
		}
	}

	/**
	 * Sets the unfinished count from the DB, loads finished groups and sums their counts for the
	 * title, so groups with counts 3 and 2 show "(5)".
	 */
	private void initCachedList() {
		TextView cachingText = (TextView) findViewById(R.id.caching_text);
		cachingText.setText(getString(R.string.caching) + "("
				+ DBOpenHelper.getInstance(this).getCacheItemCount(" where status>1") + ")");
		listLeft = DBOpenHelper.getInstance(this).getCachedGroup();
		TextView cachedText = (TextView) findViewById(R.id.has_cache_text);
		int size = 0;
		if (listLeft.size() > 0) {
			for (int i = 0, j = listLeft.size(); i < j; i++) {
				size += (Integer) listLeft.get(i).get("count");
			}
		}
		cachedText.setText(getString(R.string.had_cache) + "(" + size + ")");
		if (listLeft.size() == 0) {
			leftCon.setVisibility(View.GONE);
			findViewById(R.id.left_none).setVisibility(View.VISIBLE);
		} else {
			leftCon.setVisibility(View.VISIBLE);
			findViewById(R.id.left_none).setVisibility(View.GONE);
			leftCheckedAdapter = new LeftCheckedAdapter(this, listLeft);
			leftCon.setAdapter(leftCheckedAdapter);
			leftCon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// In edit mode a tap only records the ListView's toggled check state;
					// otherwise it opens CachedListActivity for that group's app_title.
					if (leftCheckable) {
						if (leftChecked == null) {
							leftChecked = new SparseBooleanArray();
						}
						leftChecked.put(position,
								leftCon.isItemChecked(position));
						leftCheckedAdapter.notifyDataSetChanged();
					} else {
						Intent toCacheList = new Intent(CacheActivity.this,
								CachedListActivity.class);
						toCacheList.putExtra("app_title",
								listLeft.get(position).get("app_title")
										.toString());
						startActivity(toCacheList);
					}
				}
			});
		}
	}

	// 修改列表
	private void delCache() {
		// Enters edit mode only for the visible tab with a non-empty list; otherwise it returns
		// before the edit and finish buttons swap.
		if (cache_left_layout.getVisibility() == View.VISIBLE && listLeft != null && listLeft.size() > 0) {
			findViewById(R.id.edit_bottom_left).setVisibility(View.VISIBLE);
			leftCheckable = true;
			leftCon.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			leftCheckedAdapter.notifyDataSetChanged();
		} else if (cache_right_layout.getVisibility() == View.VISIBLE && listRight != null && listRight.size() > 0) {
			findViewById(R.id.edit_bottom_right).setVisibility(View.VISIBLE);
			rightCheckable = true;
			rightCon.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			rightCheckedAdapter.notifyDataSetChanged();
			findViewById(R.id.function_cacheing).setVisibility(View.GONE);
		} else {
			return;
		}
		findViewById(R.id.edit_cache).setVisibility(View.GONE);
		findViewById(R.id.finish_cache).setVisibility(View.VISIBLE);
	}

	/**
	 * Leaves edit mode on the visible tab and discards its selection.
	 */
	private void cancleEdit() {
		if (cache_left_layout.getVisibility() == View.VISIBLE) {
			findViewById(R.id.edit_bottom_left).setVisibility(View.GONE);
			leftCheckable = false;
			leftCon.setChoiceMode(ListView.CHOICE_MODE_NONE);
			leftCheckedAdapter.notifyDataSetChanged();
			leftChecked = null;
		} else if (cache_right_layout.getVisibility() == View.VISIBLE) {
			findViewById(R.id.edit_bottom_right).setVisibility(View.GONE);
			rightCheckable = false;
			rightCon.setChoiceMode(ListView.CHOICE_MODE_NONE);
			rightCheckedAdapter.notifyDataSetChanged();
			rightChecked = null;
			findViewById(R.id.function_cacheing).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.edit_cache).setVisibility(View.VISIBLE);
		findViewById(R.id.finish_cache).setVisibility(View.GONE);
	}

	private void leftDelete() {
		// An empty path means no cache directory, so nothing is deleted and only a toast is shown.
		final String path = UtilTools.getAppFilePath(this, "cache");
		if ("".equals(path)) {
			Toast.makeText(CacheActivity.this,
					getString(R.string.file_path_error), Toast.LENGTH_SHORT)
					.show();
		} else {
			pd = new ProgressDialog(this);
			pd.setMessage("正在删除...");
			pd.setCancelable(false);
			pd.show();
			new Thread(new Runnable() {
				public void run() {
					File f;
					// Walking from the highest checked position to the lowest keeps each posted
					// remove(pos) pointing at the right row after higher rows are gone.
					for (int i = leftChecked.size() - 1; i >= 0; i--) {
						if (leftChecked.valueAt(i)) {
							final int pos = leftChecked.keyAt(i);
							String app_title = listLeft.get(pos)
									.get("app_title").toString();
							ArrayList<Map<String, Integer>> result = DBOpenHelper
									.getInstance(CacheActivity.this)
									.getCachedInfo(app_title);
							// Each cached item of the group is removed by type: type 1 is a
							// directory named by vid, type 2 a single vid.mp4 file plus its log
							// entry; the DB row goes in both cases.
							for (int m = 0, n = result.size(); m < n; m++) {
								int type = result.get(m).get("type");
								int vid = result.get(m).get("vid");
								if (type == 1) {
									UtilTools.delFile(new File(path + vid
											+ "/"));
								} else if (type == 2) {
									f = new File(path + vid + ".mp4");
									if (f.exists()) {
										f.delete();
									}
									DBOpenHelper.getInstance(CacheActivity.this)
											.deleteLog(vid);
								}
								DBOpenHelper.getInstance(CacheActivity.this)
										.deleteVideoCacheById(vid);
							}
							// the shown list changes on the UI thread only
							runOnUiThread(new Runnable() {
								public void run() {
									leftCheckedAdapter.remove(pos);
								}
							});
						}
					}
					// Code -1 makes leftDeleteOver run on the handler's thread to close the dialog
					// and recount.
					leftChecked.clear();
					cacheHandler.sendEmptyMessage(-1);
				}
			}).start();
		}
	}

	/**
	 * Codes: -2 rate text, -1 finished-tab delete done, 0 progress, 1 and 2 status changes, 3
	 * download-tab delete done, 4 full reload, 5 and 6 network toasts.
	 */
	static class CacheHander extends Handler {
		private WeakReference<CacheActivity> activityRef;

		public CacheHander(CacheActivity activity) {
			activityRef = new WeakReference<CacheActivity>(activity);
		}

		public void handleMessage(Message msg) {
			CacheActivity activity = activityRef.get();
			switch (msg.what) {
			case -2:
				if (activity.rightCheckedAdapter != null) {
					activity.rightCheckedAdapter.modifyRate(msg.obj.toString());
				}
				break;
			case -1:
				activity.leftDeleteOver();
				break;
			case 0:
				if (activity != null && listRight != null
						&& listRight.size() > 0) {
					// arg1 carries the downloaded size and arg2 the vid, as the log line below
					// reads them.
					activity.rightCheckedAdapter.setProgress(msg.arg1, msg.arg2);
					if (MainActivity.isDebug) {
						Log.i(MainActivity.TAG, "receive message downing ... vid=" + msg.arg2
								+ ";size=" + msg.arg1);
					}
				}
				break;
			case 1:
				if (activity.rightCheckedAdapter != null) {
					activity.rightCheckedAdapter.modifyStatus(
							msg.obj.toString(), msg.arg1);
				}
				break;
			case 2:
				if (activity.rightCheckedAdapter != null) {
					activity.rightCheckedAdapter.modifyStatus(msg.arg1,
							msg.obj.toString(), msg.arg2);
				}
				// Status change 2 marks a row as starting, so the rate sampler is restarted.
				activity.initRate();
				if (MainActivity.isDebug) {
					Log.i(MainActivity.TAG, "CacheActivity receive message to modify ui position = "
							+ msg.arg1 + " to start down");
				}
				break;
			case 3:
				activity.rightCheckedAdapter.notifyDataSetChanged();
				activity.rightCon.clearChoices();
				TextView cachingText = (TextView) activity
						.findViewById(R.id.caching_text);
				// The count in parentheses is dropped when no unfinished rows remain.
				cachingText.setText(listRight.size() == 0 ? activity
						.getString(R.string.caching) : activity.getString(R.string.caching)
						+ "(" + listRight.size() + ")");
				if (activity.pd != null)
					activity.pd.dismiss();
				break;
			case 4:
				// Rebuilds the download list and counts from the DB.
				activity.initCachingList();
				if (MainActivity.isDebug) {
					Log.i(MainActivity.TAG, "receive message has down over and has preform initCachingList to refresh ui");
				}
				break;
			case 5:
				Toast.makeText(activity,
						activity.getString(R.string.set_mobile_no_down),
						Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(activity,
						activity.getString(R.string.no_network),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * Handles taps on the downloads tab: in edit mode it records checks, otherwise it toggles the
	 * tapped row between paused and queued.
	 */
	class RightItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (rightCheckable) {
				if (rightChecked == null) {
					rightChecked = new SparseBooleanArray();
				}
				rightChecked.put(position, rightCon.isItemChecked(position));
				rightCheckedAdapter.notifyDataSetChanged();
			} else {
				if (listRight == null || listRight.size() < position)
					return;
				int vid = (Integer) listRight.get(position).get("vid");
				int status = DBOpenHelper.getInstance(CacheActivity.this)
						.getVideoCacheStatus(vid);
				// Any status other than paused becomes paused (2); paused becomes waiting (3) only
				// after the network checks pass.
				int resStatus = 2;
				if (status == 2) {
					resStatus = 3;
					Boolean is3g = getSharedPreferences("setting",
							Context.MODE_PRIVATE).getBoolean("network_setting",
							false);
					int net = UtilTools
							.checkNetworkInfo(getApplicationContext());
					// A network value of 0 posts code 6; value 2 while the "network_setting"
					// preference is false posts code 5, and the row is left unchanged in both
					// cases.
					if (net == 0) {
						cacheHandler.sendEmptyMessage(6);
						return;
					} else if (net == 2 && !is3g) {
						cacheHandler.sendEmptyMessage(5);
						return;
					}
				}
				DBOpenHelper.getInstance(getApplicationContext())
						.updateStatus(vid, resStatus);
				rightCheckedAdapter.modifyStatus(position,
						resStatus == 3 ? "等待中" : "暂停", resStatus);
				// Pausing the row that was downloading stops the sampler and the manager; the
				// start call below then runs on every path that got this far.
				if (resStatus == 2 && status == 4) {
					if (rateThread != null) {
						rateThread.stopRate();
						rateThread = null;
					}
					FileDownManage.getInstance(getApplicationContext()).stop();
				}
				FileDownManage.getInstance(getApplicationContext()).start();
			}
		}
	}

	/**
	 * Closes the delete dialog, clears stale checks and recomputes the finished count from the
	 * group counts in listLeft.
	 */
	private void leftDeleteOver() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		leftCheckedAdapter.notifyDataSetChanged();
		leftCon.clearChoices();
		// 修正缓存个数
		TextView cachedText = (TextView) findViewById(R.id.has_cache_text);
		int size = 0;
		if (listLeft.size() > 0) {
			for (int i = 0, j = listLeft.size(); i < j; i++) {
				size += (Integer) listLeft.get(i).get("count");
			}
		}
		cachedText.setText(getString(R.string.had_cache) + "(" + size + ")");
	}

	private void rightDelete() {
		// Same shape as leftDelete, but each checked row is one vid with its own type.
		final String path = UtilTools.getAppFilePath(this, "cache");
		if ("".equals(path)) {
			Toast.makeText(CacheActivity.this,
					getString(R.string.file_path_error), Toast.LENGTH_SHORT)
					.show();
		} else {
			pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.deleting));
			pd.setCancelable(false);
			pd.show();
			new Thread(new Runnable() {
				public void run() {
					File f;
					for (int i = rightChecked.size() - 1; i >= 0; i--) {
						if (rightChecked.valueAt(i)) {
							final int pos = rightChecked.keyAt(i);
							int vid = (Integer) listRight.get(pos).get("vid");
							int type = (Integer) listRight.get(pos).get("type");
							int cStatus = DBOpenHelper
									.getInstance(CacheActivity.this)
									.getVideoCacheStatus(vid);
							// 4: 正在下载
							if (cStatus == 4) {
								FileDownManage.getInstance(getApplicationContext()).reStart();
								runOnUiThread(new Runnable() {
									public void run() {
										if (rateThread != null) {
											rateThread.stopRate();
											rateThread = null;
										}
									}
								});
							}
							// The DB row is removed before the files, so the record is gone even
							// if a file delete fails.
							DBOpenHelper.getInstance(CacheActivity.this)
									.deleteVideoCacheById(vid); // 清除数据库数据
							if (type == 1) {
								UtilTools.delFile(new File(path + vid + "/"));
							} else if (type == 2) {
								f = new File(path + vid + ".mp4");
								if (f.exists()) {
									f.delete();
								}
								try {
									DBOpenHelper.getInstance(
											CacheActivity.this).deleteLog(vid);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// the shown list changes on the UI thread only
							runOnUiThread(new Runnable() {
								public void run() {
									rightCheckedAdapter.remove(pos);
								}
							});
						}
					}
					// Code 3 refreshes the list and dismisses the dialog; the manager is then
					// started again for the rows that remain.
					rightChecked.clear();
					cacheHandler.sendEmptyMessage(3);
					FileDownManage.getInstance(getApplicationContext()).start();
				}
			}).start();
		}
	}

	// 获取存储卡的总容量和剩余容量
	@SuppressWarnings("deprecation")
	private String getCardinfo() {
		// Returns total and free external storage in GB, or an empty string when it is not
		// mounted; 2621440 blocks of 4096 bytes give 10 GB.
		String cardInfo = "";
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			long availCount = sf.getAvailableBlocks();
			double allSize = (double) blockCount * blockSize / 1024d / 1024 / 1024; // 总空间单位GB
			double leaveSize = (double) availCount * blockSize / 1024d / 1024 / 1024; // 剩余空间单位GB
			String a = new DecimalFormat("#.00").format(allSize);
			// The "#.00" pattern prints 0.5 as ".50", so a leading "0" is added to make "0.50".
			if (a.subSequence(0, 1).equals(".")) {
				a = "0" + a;
			}
			String b = new DecimalFormat("#.00").format(leaveSize);
			if (b.subSequence(0, 1).equals(".")) {
				b = "0" + b;
			}
			cardInfo = "你的存储空间:共 " + a + " GB 剩余 " + b + " GB";
		}
		return cardInfo;
	}

	/**
	 * Stops any running sampler before starting a new one, so only one posts rates at a time.
	 */
	private void initRate() {
		if (rateThread != null) {
			rateThread.stopRate();
			rateThread = null;
		}
		rateThread = new RateThread();
		rateThread.start();
	}

	/**
	 * Posts received bytes per second to cacheHandler as code -2 until stopRate is called.
	 */
	@SuppressLint("NewApi")
	class RateThread extends Thread {
		// on from construction, so a stopRate that comes before run starts is kept
		private volatile boolean showRate = true;

		public void run() {
			// 判断网络是否可用
			int need = UtilTools.checkNetworkInfo(CacheActivity.this);
			// No sampling happens when checkNetworkInfo returns 0 or less or the platform is older
			// than FROYO.
			if (need <= 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				return;
			}
			// An unsupported byte counter is read as 0, so the reported rate stays at 0KB/s.
			long init = (TrafficStats.getTotalRxBytes() == TrafficStats.UNSUPPORTED) ? 0
					: (TrafficStats.getTotalRxBytes());
			long now;
			while (showRate) {
				now = (TrafficStats.getTotalRxBytes() == TrafficStats.UNSUPPORTED) ? 0
						: (TrafficStats.getTotalRxBytes());
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The rate is the change between two samples taken one sleep apart: 512000 bytes
				// gives "500KB/s".
				String info = Math.abs(now - init) / 1024 + "KB/s";
				cacheHandler.sendMessage(Message
						.obtain(cacheHandler, -2, info));
				if (MainActivity.isDebug) {
					Log.i(MainActivity.TAG, "rate=" + (now - init)
							/ 1024 + "KB/s");
				}
				init = now;
			}
		}

		public void stopRate() {
			// The loop reads this flag only between samples, so at most one more message can
			// follow a stop.
			showRate = false;
		}
	}
}
