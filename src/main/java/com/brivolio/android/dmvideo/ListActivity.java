/*
 * Shows a paged grid of entries for one category id, fetched ten at a time from a JSON endpoint on
 * a worker thread. getData starts the request, processData turns the answer into maps and posts
 * them to ListHander, and initUi on the UI thread appends them to the shared list and advances
 * page. Pulling the header resets page to 1 and sets isRefresh, so the next loaded page replaces
 * the list; pulling the footer fetches the next page. The progress dialog from onCreate is
 * dismissed on the first result of any kind and then left null.
 */
package com.brivolio.android.dmvideo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.loopj.android.image.SmartImageView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private PullToRefreshView mPullToRefreshView;
	private ListAdapter listAdapter;
	private ProgressDialog pd;
	/**
	 * page is the next page to request. It starts at 1 and only initUi raises it, so a failed or
	 * empty request asks for the same page next time. cid is -1 when the intent carries none.
	 */
	private int cid, page = 1;
	private GridView gridView;
	/**
	 * Backs ListAdapter and is changed only in initUi on the UI thread; the worker builds its own
	 * list instead.
	 */
	private ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Set by a header pull so the next successful load clears the list before adding; initUi
	 * resets it.
	 */
	private boolean isRefresh;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		cid = getIntent().getIntExtra("cid", -1);
		TextView title = (TextView) findViewById(R.id.activity_title);
		title.setText(getIntent().getStringExtra("name"));
		findViewById(R.id.activity_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading_data));
		pd.setCancelable(false);
		pd.show();
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		gridView = (GridView) findViewById(R.id.list_grid);
		listAdapter = new ListAdapter();
		gridView.setAdapter(listAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position <= list.size()) {
					Intent intent = new Intent(ListActivity.this, DetailActivity.class);
					// The extras come from the "app_name" and "title" entries that processData
					// stored for the tapped item.
					intent.putExtra("app_name", list.get(position).get("app_name").toString());
					intent.putExtra("title", list.get(position).get("title").toString());
					startActivity(intent);
					if (MainActivity.isDebug) {
						Log.i(MainActivity.TAG, "showDetail app_name=" + list.get(position).get("app_name").toString() + ";name=" + list.get(position).get("title").toString());
					}
				}
			}

		});
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		handler = new ListHander(this);
		getData();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The one-second delay only defers the request. The footer indicator is closed right after
		// the thread starts, not when data arrives.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				getData();
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Example: after pages 1 to 3 have loaded, page is 4. This sets it to 1, and on
				// success initUi clears the list, adds page 1 and sets page to 2.
				page = 1;
				isRefresh = true;
				getData();
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "季视频列表");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "季视频列表");
	}

	/**
	 * With no network only the dialog is dismissed, and page and isRefresh are left as they are.
	 * Otherwise the worker reports through handler: 0 loaded, 1 server error_code or an empty first
	 * page, -1 non-200, exception or unreadable answer.
	 */
	private void getData() {
		if (UtilTools.checkNetworkInfo(this) == 0) {
			Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_LONG).show();
			if (pd != null) {
				pd.cancel();
				pd = null;
			}
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpURLConnection conn = null;
					try {
						// Example: cid 7 on the third page requests list?id=7&page=3&num=10,
						// appended to the url_dmvideo string.
						conn = (HttpURLConnection) new URL(getString(R.string.url_dmvideo) + "list?id=" + cid + "&page=" + page + "&num=10").openConnection();
						// A connect or read that takes longer than 5 seconds throws, and the catch
						// turns it into message -1.
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);
						if (conn.getResponseCode() == 200) {
							String data = new String(UtilTools.read(conn.getInputStream()));
							processData(data);
						} else {
							handler.sendEmptyMessage(-1);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-1);
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Runs on the worker thread: the page is parsed into its own list, which message 0 hands to the
	 * UI thread. An empty result array sends no message, so page stays where it was; on the first
	 * load it sends 1 so that the dialog goes. A parse failure reports -1 as a failed request does.
	 */
	private void processData(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			if (jsonObject.getInt("error_code") != 0) {
				handler.sendEmptyMessage(1);
			} else {
				JSONArray jsonArray = jsonObject.getJSONArray("result");
				if (jsonArray != null && jsonArray.length() > 0) {
					// Built apart from list so the worker thread never touches the list the
					// adapter reads.
					ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
					Map<String, Object> map;
					JSONObject obj;
					int j = jsonArray.length();
					for (int i = 0; i < j; i++) {
						obj = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("id", obj.getInt("id"));
						map.put("cid", obj.getInt("cid"));
						map.put("app_name", obj.getString("app_name"));
						// A missing title is stored as "" so the adapter's toString() on it cannot
						// fail. Any other missing field ends parsing and the page is dropped.
						String title = "";
						try {
							title = obj.getString("title");
						} catch (Exception e) {
							e.printStackTrace();
						}
						map.put("title", title);
						map.put("img", obj.getString("img"));
						map.put("up_status", obj.getString("up_status"));
						items.add(map);
					}
					// The new list travels as msg.obj and is cast back in ListHander case 0.
					handler.obtainMessage(0, items).sendToTarget();
				} else if (pd != null) {
					handler.sendEmptyMessage(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}
	}

	/**
	 * Runs on the UI thread through message 0. Adding items, notifying the adapter and raising
	 * page happen together, so page advances only when a page is actually shown.
	 */
	private void initUi(ArrayList<Map<String, Object>> items) {
		if (isRefresh) {
			list.clear();
			isRefresh = false;
		}
		list.addAll(items);
		listAdapter.notifyDataSetChanged();
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		page++;
	}

	/**
	 * Reads the activity's list directly. Each row uses the "img", "up_status" and "title"
	 * entries, which processData puts in every map it builds.
	 */
	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.list_inflate, null);
				viewHolder.img = (SmartImageView) convertView.findViewById(R.id.index_img);
				viewHolder.info = (TextView) convertView.findViewById(R.id.scroll_info);
				viewHolder.name = (TextView) convertView.findViewById(R.id.scroll_name);
				viewHolder.hasUpdate = (ImageView) convertView.findViewById(R.id.has_update);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// R.drawable.tv is passed to setImageUrl as the fallback image.
			viewHolder.img.setImageUrl(list.get(position).get("img").toString(), R.drawable.tv);
			String info = list.get(position).get("up_status").toString();
			// An empty up_status hides both the status text and the update marker; any other value
			// shows both.
			if ("".equals(info)) {
				viewHolder.info.setVisibility(View.GONE);
				viewHolder.hasUpdate.setVisibility(View.GONE);
			} else {
				viewHolder.info.setVisibility(View.VISIBLE);
				viewHolder.info.setText(info);
				viewHolder.hasUpdate.setVisibility(View.VISIBLE);
			}
			viewHolder.name.setText(list.get(position).get("title").toString());
			return convertView;
		}
	}

	private class ViewHolder {
		SmartImageView img;
		TextView info;
		TextView name;
		ImageView hasUpdate;
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a finished activity
	 * alive. Messages that arrive after the activity is collected are dropped.
	 */
	static class ListHander extends Handler {
		private WeakReference<ListActivity> activityRef;

		public ListHander(ListActivity activity) {
			activityRef = new WeakReference<ListActivity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			ListActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// Case 1 shows the data_over toast and then shares the dialog dismissal with -1. Only
			// -1 also shows the network_timeout toast.
			switch (msg.what) {
			case 0:
				activity.initUi((ArrayList<Map<String, Object>>) msg.obj);
				break;
			case 1:
				Toast.makeText(activity, activity.getString(R.string.data_over), Toast.LENGTH_SHORT).show();
				// falls through to dismiss the dialog
			case -1:
				if (activity.pd != null) {
					activity.pd.dismiss();
					activity.pd = null;
				}
				if (msg.what == -1) {
					Toast.makeText(activity, activity.getString(R.string.network_timeout), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}
}
