/*
 * Shows the user's favourites, read from DBOpenHelper, in a grid, and opens DetailActivity for a
 * tapped item with its app_name and title. After the grid is shown, a background thread asks a
 * server for update statuses for all favourites in one request. It writes any non-empty status
 * into the shared list maps and posts message 0 to FavorHander, which refreshes the adapter on the
 * main thread. The list, adapter and handler fields are rebuilt by initUi on each return to the
 * page and cleared in onPause. Page start and end are reported to Baidu Mobile Stats.
 */
package com.brivolio.android.dmvideo;

import android.app.Activity;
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
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.loopj.android.image.SmartImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class FavorActivity extends Activity {
	private GridView gridView;
	private ListAdapter listAdapter;
	/**
	 * Each map is read with the keys app_name, title, img and up_status. The adapter, the click
	 * listener and the update thread all read this field.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Only assigned when there is at least one favourite, just before the update thread starts.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favor);
	}

	public void onResume() {
		super.onResume();
		initUi();
		StatService.onPageStart(this, "收藏页");
	}

	public void onPause() {
		super.onPause();
		// Dropping these references makes a late refresh message a no-op, because FavorHander
		// returns when listAdapter is null.
		gridView = null;
		listAdapter = null;
		list = null;
		handler = null;
		StatService.onPageEnd(this, "收藏页");
	}

	public void onRestart() {
		super.onRestart();
		initUi();
	}

	private void initUi() {
		// The size of the result decides whether the grid or the empty view is shown; the other
		// one is set to GONE.
		list = DBOpenHelper.getInstance(this).getFavor();
		if (list.size() > 0) {
			gridView = (GridView) findViewById(R.id.favor_grid);
			gridView.setVisibility(View.VISIBLE);
			findViewById(R.id.no_grid).setVisibility(View.GONE);
			listAdapter = new ListAdapter();
			gridView.setAdapter(listAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int index, long id) {
					if (index <= list.size()) {
						Intent intent = new Intent(FavorActivity.this,
								DetailActivity.class);
						intent.putExtra("app_name", list.get(index)
								.get("app_name").toString());
						intent.putExtra("title", list.get(index).get("title")
								.toString());
						startActivity(intent);
						if (MainActivity.isDebug)
							Log.i(MainActivity.TAG, "showDetail app_name="
									+ list.get(index).get("app_name").toString()
									+ ";name="
									+ list.get(index).get("title").toString());
					}
				}
			});
			// Must be created before getUpdateInfo, since the worker thread posts to it when it
			// finishes.
			handler = new FavorHander(this);
			getUpdateInfo();
		} else {
			findViewById(R.id.favor_grid).setVisibility(View.GONE);
			findViewById(R.id.no_grid).setVisibility(View.VISIBLE);
		}
	}

	private void getUpdateInfo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				for (int i = 0, j = list.size(); i < j; i++) {
					sb.append(list.get(i).get("app_name").toString()).append(",");
				}
				// Removes the trailing comma, so favourites "a" and "b" give "a,b".
				sb.deleteCharAt(sb.length() - 1);
				String app_name = sb.toString();
				HttpURLConnection conn = null;
				InputStream in = null;
				try {
					// The joined names are appended directly to the base URL from string
					// resources.
					URL url = new URL(getString(R.string.favor_get_update_info)
							+ app_name);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					// Any response other than 200 ends the thread without a refresh.
					if (conn.getResponseCode() == 200) {
						in = conn.getInputStream();
						String data = new String(UtilTools.read(in));
						JSONObject jsonObject = new JSONObject(data);
						// error_code 0 marks success; result is an object keyed by app_name.
						if (jsonObject.getInt("error_code") == 0) {
							JSONObject result = jsonObject
									.getJSONObject("result");
							String up_status;
							for (int i = 0, j = list.size(); i < j; i++) {
								// getString throws if a name is missing from result; the catch
								// below then skips the refresh.
								up_status = result.getString(list.get(i)
										.get("app_name").toString());
								// An empty status keeps whatever up_status the database row
								// already had.
								if (!"".equals(up_status)) {
									list.get(i).put("up_status", up_status);
								}
							}
							// The maps were changed on this worker thread; the adapter is only
							// notified on the main thread through the handler.
							handler.sendEmptyMessage(0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null)
						conn.disconnect();
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}).start();
	}

	/**
	 * Reads the outer list field directly, so the adapter always shows whichever list initUi last
	 * loaded.
	 */
	class ListAdapter extends BaseAdapter {

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled cells reuse the ViewHolder stored in the tag instead of repeating
			// findViewById.
			if (contentView == null) {
				viewHolder = new ViewHolder();
				contentView = getLayoutInflater().inflate(
						R.layout.list_inflate, null);
				viewHolder.img = (SmartImageView) contentView
						.findViewById(R.id.index_img);
				viewHolder.info = (TextView) contentView
						.findViewById(R.id.scroll_info);
				viewHolder.name = (TextView) contentView
						.findViewById(R.id.scroll_name);
				contentView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) contentView.getTag();
			}
			String imgUrl = (String) list.get(position).get("img");
			// No image load is started when the URL is null or empty.
			if (imgUrl != null && !"".equals(imgUrl)) {
				viewHolder.img
						.setImageUrl(imgUrl);
			}
			// up_status must be present in every map because toString is called on it; an empty
			// value hides the info text.
			String info = list.get(position).get("up_status").toString();
			if ("".equals(info)) {
				viewHolder.info.setVisibility(View.GONE);
			} else {
				viewHolder.info.setVisibility(View.VISIBLE);
				viewHolder.info.setText(info);
			}
			viewHolder.name.setText(list.get(position).get("title").toString());
			return contentView;
		}
	}

	class ViewHolder {
		SmartImageView img;
		TextView name;
		TextView info;
	}

	/**
	 * Static, and holds the activity through a weak reference, so a pending message does not keep
	 * a finished page in memory.
	 */
	static class FavorHander extends Handler {
		private WeakReference<FavorActivity> activityRef;

		public FavorHander(FavorActivity activity) {
			activityRef = new WeakReference<FavorActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FavorActivity activity = activityRef.get();
			// the adapter is cleared in onPause, so the page may already be gone
			if (activity == null || activity.listAdapter == null) {
				return;
			}
			switch (msg.what) {
			// What 0 is the only message getUpdateInfo sends.
			case 0:
				activity.listAdapter.notifyDataSetChanged();
				break;
			}
		}

	}
}
