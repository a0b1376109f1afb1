/*
 * Lets the user type a query, fetches matching titles over HTTP on a worker thread and shows them
 * in a grid whose items open DetailActivity. searchAction checks the text and the network, shows
 * the search_util view, empties the shared list and starts SearchThread. The thread parses the
 * JSON reply into a new list and posts it, or a failure code, to SearchHandel. On the UI thread
 * the handler appends that list to the list field that SearchAdapter reads and switches between
 * the result, no-result and search_util views.
 */
package com.brivolio.android.dmvideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.loopj.android.image.SmartImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SearchActivity extends Activity {
	/**
	 * Grid rows, each a map with the string keys app_name, title, img and up_status; changed only
	 * on the UI thread, where searchAction clears it and SearchHandel appends a finished batch.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private SearchAdapter searchAdapter;
	private SearchHandel searchHandel;
	private EditText searchText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// Built on the UI thread, so its messages are handled there.
		searchHandel = new SearchHandel(this);
		searchText = (EditText) findViewById(R.id.search_con);
		searchText
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// An Enter key gives a down and an up event; only the down one searches.
						if ((actionId == EditorInfo.IME_ACTION_SEARCH
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
								&& (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
							searchAction();
							// Only the IME search action is consumed; for a hardware Enter the
							// method returns false so the event passes on, though the search has
							// already started.
							if (actionId == EditorInfo.IME_ACTION_SEARCH)
								return true;
						}
						return false;
					}
				});
		GridView gridView = (GridView) findViewById(R.id.search_list_result);
		searchAdapter = new SearchAdapter();
		gridView.setAdapter(searchAdapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position <= list.size()) {
					Intent intent = new Intent(SearchActivity.this,
							DetailActivity.class);
					// Extras are the row's stored strings; title is an empty string when the reply
					// had none.
					intent.putExtra("app_name", list.get(position)
							.get("app_name").toString());
					intent.putExtra("title", list.get(position).get("title")
							.toString());
					startActivity(intent);
					if (MainActivity.isDebug)
						Log.i(MainActivity.TAG,
								"showDetail app_name="
										+ list.get(position).get("app_name")
												.toString()
										+ ";name="
										+ list.get(position).get("title")
												.toString());
				}
			}
		});
		// Opens the soft keyboard as the screen appears so a query can be typed at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// mobile统计
		StatService.onPageStart(this, "搜索");
	}

	@Override
	public void onPause() {
		super.onPause();
		// mobile统计
		StatService.onPageEnd(this, "搜索");
	}

	/**
	 * Click handler for views: back finishes the screen, submit runs the same search as the
	 * keyboard action, and any other id does nothing.
	 */
	public void eventListen(View target) {
		switch (target.getId()) {
		case R.id.activity_back:
			finish(); 
			break;
		case R.id.search_submit:
			searchAction();
			break;
		default:
			break;
		}
	}

	/**
	 * The keyboard is hidden first so it closes even when the query is rejected. A query of only
	 * spaces counts as empty; otherwise an offline device (checkNetworkInfo returning 0) gets a
	 * longer toast and no request is made.
	 */
	private void searchAction() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		if ("".equals(searchText.getText().toString().trim())) {
			Toast.makeText(this, getString(R.string.no_seach_text),
					Toast.LENGTH_SHORT).show();
		} else if (UtilTools.checkNetworkInfo(this) == 0) {
			Toast.makeText(this, getString(R.string.no_network),
					Toast.LENGTH_LONG).show();
		} else {
			findViewById(R.id.search_util).setVisibility(View.VISIBLE);
			// The handler appends rather than replaces, so old rows are removed and the grid is
			// notified before the thread starts, keeping earlier results out of the new batch.
			list.clear();
			searchAdapter.notifyDataSetChanged();
			new Thread(new SearchThread()).start();
		}
	}

	/**
	 * Runs after a successful search; hides the search_util and no-result views and redraws the
	 * grid from the list.
	 */
	private void showResult() {
		findViewById(R.id.search_util).setVisibility(View.GONE);
		findViewById(R.id.search_no_result).setVisibility(View.GONE);
		findViewById(R.id.search_list_result).setVisibility(View.VISIBLE);
		searchAdapter.notifyDataSetInvalidated();
	}

	private class SearchAdapter extends BaseAdapter {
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

		/**
		 * A recycled row is reused through its ViewHolder tag. An empty up_status hides both the
		 * info text and the update badge; any other value shows both. The image loads from the img
		 * URL with R.drawable.tv as the fallback.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.list_inflate, null);
				viewHolder.img = (SmartImageView) convertView
						.findViewById(R.id.index_img);
				viewHolder.info = (TextView) convertView
						.findViewById(R.id.scroll_info);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.scroll_name);
				viewHolder.hasUpdate = (ImageView) convertView
						.findViewById(R.id.has_update);
				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.img.setImageUrl(list.get(position).get("img")
					.toString(), R.drawable.tv);
			String info=list.get(position).get("up_status")
			.toString();
			if ("".equals(info)) {
				viewHolder.info.setVisibility(View.GONE);
				viewHolder.hasUpdate.setVisibility(View.GONE);
			} else {
				viewHolder.info.setVisibility(View.VISIBLE);
				viewHolder.info.setText(info);
				viewHolder.hasUpdate.setVisibility(View.VISIBLE);
			}
			viewHolder.name.setText(list.get(position).get("title")
					.toString());

			return convertView;
		}

	}

	private class ViewHolder {
		SmartImageView img;
		TextView info, name;
		ImageView hasUpdate;
	}

	/**
	 * Static, with a weak reference, so a queued message does not keep a finished activity alive;
	 * messages arriving after it is collected are dropped.
	 */
	static class SearchHandel extends Handler {
		private WeakReference<SearchActivity> activityRef;

		SearchHandel(SearchActivity activity) {
			activityRef = new WeakReference<SearchActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SearchActivity activity = activityRef.get();
			if (activity == null)
				return;
			Bundle data = msg.getData();
			switch (msg.what) {
			// what 0 carries the parsed list in obj.
			case 0:
				activity.list.addAll((List<HashMap<String, Object>>) msg.obj);
				activity.showResult();
				break;
			// what 1 shows the addCache text; on success it sends message 3 with needpos false to
			// MainActivity's handler.
			case 1:
				Toast.makeText(activity, data.getString("addCache"),
						Toast.LENGTH_SHORT).show();
				if (data.getBoolean("success")) {
					Message toMain = Message.obtain();
					toMain.what = 3;
					toMain.getData().putBoolean("needpos", false);
					MainActivity.mainHandler.sendMessage(toMain);
				}
				break;
			// -1 covers each failure from SearchThread: a non-200 status, a nonzero error_code or
			// any exception.
			case -1:
				activity.findViewById(R.id.search_util).setVisibility(View.GONE);
				activity.findViewById(R.id.search_no_result).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.search_list_result).setVisibility(View.GONE);
				break;

			}
		}

	}

	private class SearchThread implements Runnable {
		@Override
		public void run() {
			try {
				// The raw query, not trimmed, is URL-encoded as UTF-8 and appended to the
				// search_url string. Both timeouts are 5000 ms, so a slow server ends in the catch
				// block as -1.
				String url = URLEncoder.encode(searchText.getText().toString(),
						"utf-8");
				HttpURLConnection conn = (HttpURLConnection) new URL(
						getString(R.string.search_url) + url).openConnection();
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				if (conn.getResponseCode() == 200) {
					InputStream json = conn.getInputStream();
					String res = new String(UtilTools.read(json));
					conn.disconnect();
					JSONObject jsonObj = new JSONObject(res);
					// Any error_code other than 0 is treated as no result; a missing result array,
					// or a missing app_name, img or up_status key, throws and also ends as -1.
					if (jsonObj.getInt("error_code") == 0) {
						// Filled here and handed to the UI thread, which adds it to the grid's list.
						List<HashMap<String, Object>> found = new ArrayList<HashMap<String, Object>>();
						JSONArray result = jsonObj.getJSONArray("result");
						int count = result.length();
						for (int i = 0; i < count; i++) {
							HashMap<String, Object> item = new HashMap<String, Object>();
							JSONObject jsonObject = result.getJSONObject(i);
							item.put("app_name",
									jsonObject.getString("app_name"));
							// title alone is optional: a missing one leaves an empty string
							// instead of failing the whole reply.
							String title = "";
							try {
								title = jsonObject.getString("title");
							} catch (Exception e) {
								e.printStackTrace();
							}
							item.put("title", title);
							item.put("img", jsonObject.getString("img"));
							item.put("up_status",
									jsonObject.getString("up_status"));
							found.add(item);
						}
						searchHandel.obtainMessage(0, found).sendToTarget();
					} else { 
						searchHandel.sendEmptyMessage(-1);
					}
				} else {
					searchHandel.sendEmptyMessage(-1);
					conn.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
				searchHandel.sendEmptyMessage(-1);
			}
		}

	}

}
