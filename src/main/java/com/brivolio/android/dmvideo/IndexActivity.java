/*
 * Builds the home screen from one JSON document: a looping focus-image pager, then one horizontal
 * video list per category. The document comes from the launching intent's data extra, or on
 * refresh from getData. getData downloads it on a worker thread, saves it in the app's data
 * directory, and falls back to that saved copy when offline or on failure. Worker threads store
 * the text in the data field and post message 0 to IndexHander, which runs initUi on the main
 * thread; message -1 shows a network toast instead.
 */
package com.brivolio.android.dmvideo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页：焦点图与各类目的横向视频列表
 */
public class IndexActivity extends Activity {

	/**
	 * Raw JSON text passed from the intent or a worker thread to initUi, which sets it to null
	 * once parsed.
	 */
	private String data;
	private Handler indexHandler;

	private ViewPager pager;
	private ArrayList<HashMap<String, String>> focusList;
	/**
	 * Pixel height of the focus area, computed in initFocus and reused for every pager image.
	 */
	private int height;
	/**
	 * Per category, per video: {app_name, title, up_status, img}, filled by initList and read by
	 * the adapters and click listeners.
	 */
	private String[][][] list;
	HorizontalListView[] listView;
	/**
	 * While true, further refresh taps are ignored; it is cleared 6 seconds after a refresh
	 * begins.
	 */
	private boolean isFresh; // 刷新标记

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);
		indexHandler = new IndexHander(this);
		// An empty data extra builds nothing and only posts message -1, which shows the network
		// toast.
		data = getIntent().getExtras().getString("data");
		if ("".equals(data)) {
			indexHandler.sendEmptyMessage(-1);
		} else {
			initUi();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "首页");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "首页");
	}

	/**
	 * 监听
	 * 
	 * @param v
	 */
	public void eventListen(View v) {
		switch (v.getId()) {
		case R.id.index_refresh:
			if (!isFresh) {
				isFresh = true;
				new Handler().postDelayed(new Runnable() { // 6s后解锁可进行下次刷新
							public void run() {
								isFresh = false;
							}
						}, 6000);
				// Reloading the layout drops the focus and list views added earlier, so initUi can
				// add fresh ones.
				setContentView(R.layout.activity_index);
				Toast.makeText(this, "正在刷新...", Toast.LENGTH_LONG).show();
				getData();
			}
			break;
		case R.id.index_history:
			startActivity(new Intent(this, PlayHistoryActivity.class));
			break;
		case R.id.index_search:
			startActivity(new Intent(this, SearchActivity.class));
			break;
		}
	}

	/**
	 * 打开全部列表 跳转
	 * 
	 * @param v
	 */
	public void showList(View v) {
		// Reads the category id and name that initList stored under tag keys -1 and -2 on the
		// show-all button.
		int cid = Integer.parseInt(v.getTag(-1).toString());
		Intent intent = new Intent(IndexActivity.this, ListActivity.class);
		intent.putExtra("cid", cid); // 类目id
		intent.putExtra("name", v.getTag(-2).toString()); // 类目名字
		startActivity(intent);
	}

	/**
	 * 请求数据
	 */
	private void getData() {
		int nType = UtilTools.checkNetworkInfo(this);
		// Offline goes straight to the saved copy without a request.
		if (nType == 0) {
			getDataFromLocal();
		} else {
			new Thread(new Runnable() {
				public void run() {
					InputStream in = null;
					HttpURLConnection conn = null;
					try {
						// Connecting and reading are each limited to 5000 ms.
						URL url = new URL(getString(R.string.url_dmvideo) + "?devices=3");
						conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);
						// A status other than 200, an empty body and any exception, including a
						// timeout, all fall back to getDataFromLocal.
						if (conn.getResponseCode() == 200) {
							in = conn.getInputStream();
							// The text is stored in data before message 0 is sent, so initUi on
							// the main thread finds it there.
							data = new String(UtilTools.read(in)); // 读取返回来的json值
							if (!"".equals(data)) {
								String path = UtilTools.getAppFilePath(IndexActivity.this, "data");
								if (!"".equals(path)) {
									File file = new File(path);
									if (!file.exists()) {
										file.mkdirs();
									}
									file = new File(file, "index_data");
									// Overwrites the saved copy that getDataFromLocal reads when
									// offline.
									UtilTools.saveStringToFile(file, data);
								}
								indexHandler.sendEmptyMessage(0);
							} else {
								getDataFromLocal();
							}
						} else {
							getDataFromLocal();
						}
					} catch (Exception e) {
						e.printStackTrace();
						getDataFromLocal();
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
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
	}

	/**
	 * 检查本地保存数据是否存在
	 */
	private void getDataFromLocal() {
		// Runs on the caller's thread, a worker thread when reached from getData's failures;
		// results go out only as handler messages.
		String path = UtilTools.getAppFilePath(this, "data");
		if ("".equals(path)) {
			indexHandler.sendEmptyMessage(-1);
		} else {
			File file = new File(path + "index_data");
			if (!file.exists()) {
				indexHandler.sendEmptyMessage(-1);
			} else { // 需要重新读取一次数据并显示！
				try {
					data = UtilTools.readStringFromFile(file);
					// An empty saved file sends no message, so the screen stays as it is and no
					// toast appears.
					if (!"".equals(data)) {
						indexHandler.sendEmptyMessage(0);
					}
				} catch (IOException e) {
					indexHandler.sendEmptyMessage(-1);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 初始化UI 解析json数据
	 */
	private void initUi() {
		JSONObject indexUiJson;
		try {
			indexUiJson = new JSONObject(data);
			// The text is dropped once parsed; each refresh sets new text before posting message
			// 0.
			data = null;
			// Only error_code 0 builds anything; any other code leaves the screen without content.
			int errorCode = indexUiJson.getInt("error_code");
			if (errorCode == 0) { // error_code=0正式返回数据
				JSONArray focusArray = indexUiJson.getJSONArray("focus"); // 焦点图
				if (focusArray != null && focusArray.length() > 0) {
					focusList = new ArrayList<HashMap<String, String>>();
					for (int i = 0, len = focusArray.length(); i < len; i++) {
						JSONObject jObject = focusArray.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						String title = "";
						try {
							// title is optional and defaults to empty; img, url and app_name are
							// required, and a missing one throws JSONException, which ends the
							// whole parse, lists included.
							title = jObject.getString("title");
						} catch (Exception e) {
						}
						map.put("title", title);
						map.put("img", jObject.getString("img"));
						map.put("url", jObject.getString("url"));
						map.put("app_name", jObject.getString("app_name"));
						focusList.add(map);
					}
					if (focusList.size() > 0) { // 确定有焦点图后才展现
						initFocus();
					}
				}
				JSONArray listArray = indexUiJson.getJSONArray("list"); // 快速列表
				if (listArray != null && listArray.length() > 0) {
					initList(listArray);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 焦点图
	 */
	private void initFocus() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// For a 1080-pixel-wide screen: 1080 * 257 / 640 = 433 pixels after integer division.
		height = dm.widthPixels * 257 / 640; // 焦点图按照640/257的比例
		FrameLayout frame = new FrameLayout(this);
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
		frame.setLayoutParams(frameParams);
		pager = new ViewPager(this);
		ViewGroup.LayoutParams pagerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		pager.setLayoutParams(pagerParams);
		frame.addView(pager);
		pager.setAdapter(new ImagePagerAdapter()); // 设置适配器
		pager.setOnPageChangeListener(new MyPageChangeListener());
		// 添加点
		LinearLayout pointWrap = new LinearLayout(this);
		// The dot layer has the same height as the pager and overlays it, with gravity pushing the
		// dots to the bottom right.
		pointWrap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		pointWrap.setGravity(Gravity.BOTTOM);
		LinearLayout pointLinear = new LinearLayout(this);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearParams.bottomMargin = 10;
		linearParams.rightMargin = 6;
		pointLinear.setLayoutParams(linearParams);
		// A drawable id is reused as this view's id so onPageSelected can find the dot row with
		// findViewById.
		pointLinear.setId(R.drawable.all_clear);
		pointLinear.setGravity(Gravity.RIGHT);
		for (int i = 0, len = focusList.size(); i < len; i++) {
			ImageView pointView = new ImageView(this);
			// The first dot starts highlighted, matching the pager's initial page 0.
			if (i == 0) {
				pointView.setBackgroundResource(R.drawable.feature_point_cur);
			} else {
				pointView.setBackgroundResource(R.drawable.feature_point);
			}
			pointLinear.addView(pointView);
		}
		pointWrap.addView(pointLinear);
		frame.addView(pointWrap); // 添加点到frame中
		LinearLayout linear = (LinearLayout) findViewById(R.id.scroll_content); // 添加到scrollview中
		linear.addView(frame);
	}

	/**
	 * 列表
	 * 
	 * @param array
	 */
	private void initList(JSONArray array) {
		try {
			LinearLayout scrollContent = (LinearLayout) findViewById(R.id.scroll_content);
			LayoutInflater inflater = LayoutInflater.from(this);
			// Both arrays are indexed by category position i, which also keys each
			// HorizontalAdapt.
			listView = new HorizontalListView[array.length()];
			list = new String[array.length()][][];
			for (int i = 0, len = array.length(); i < len; i++) {
				JSONObject jObject = array.getJSONObject(i);
				View wrapView = inflater.inflate(R.layout.index_wrap_inflate, null);
				Button wrapButton1 = (Button) wrapView.findViewById(R.id.wrap_left);
				Button wrapButton2 = (Button) wrapView.findViewById(R.id.wrap_right);
				wrapButton1.setText(jObject.getString("name"));
				wrapButton2.setText("显示全部(" + jObject.getInt("count") + ")");
				wrapButton2.setTag(-1, jObject.getInt("id")); // type:-1标记栏目id
				wrapButton2.setTag(-2, jObject.getString("name")); // type:-2栏目名称
				JSONArray infoArray = jObject.getJSONArray("info");
				String[][] con = new String[infoArray.length()][];
				if (infoArray != null && infoArray.length() > 0) {
					for (int m = 0, n = infoArray.length(); m < n; m++) {
						JSONObject infoObject = infoArray.getJSONObject(m);
						// Each video becomes four strings in the fixed order app_name, title,
						// up_status, img, which getView and the click listener index into.
						String[] s = new String[] { infoObject.getString("app_name"), infoObject.getString("title"), infoObject.getString("up_status"),
								infoObject.getString("img") };
						con[m] = s;
					}
				}
				listView[i] = (HorizontalListView) wrapView.findViewById(R.id.list_view);
				listView[i].setAdapter(new HorizontalAdapt(i));
				// Copied into a final so each listener keeps its own category index rather than
				// the loop variable.
				final int pos = i;
				listView[pos].setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(IndexActivity.this, DetailActivity.class);
						intent.putExtra("app_name", list[pos][position][0]);
						intent.putExtra("title", list[pos][position][1]);
						startActivity(intent);
					}
				});
				scrollContent.addView(wrapView);
				// The row array is attached after setAdapter; the adapter looks up list[index]
				// each time it is asked for its count or a view.
				list[i] = con;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adapter for one category's horizontal list; index selects that category's rows in list.
	 */
	private class HorizontalAdapt extends BaseAdapter {

		private LayoutInflater inflater;
		private int index; // 父目录脚标

		public HorizontalAdapt(int index) {
			this.inflater = getLayoutInflater();
			this.index = index;
		}

		public int getCount() {
			return list[index].length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A new row inflates its layout and caches its child views in a Holder; a recycled row
			// reuses the cached Holder from its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.index_video_inflate, null);
				holder = new Holder();
				holder.update = (TextView) convertView.findViewById(R.id.video_update);
				holder.title = (TextView) convertView.findViewById(R.id.video_title);
				holder.img = (SmartImageView) convertView.findViewById(R.id.index_img);
				holder.hasUpdate = (ImageView) convertView.findViewById(R.id.has_update);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			String[] str = list[index][position];
			holder.img.setImageUrl(str[3], R.drawable.tv); // url, 默认图片id
			holder.title.setText(str[1]);
			// An empty up_status hides both the update text and its marker; otherwise both are
			// shown.
			if ("".equals(str[2])) {
				holder.update.setVisibility(View.GONE);
				holder.hasUpdate.setVisibility(View.GONE);
			} else {
				holder.update.setVisibility(View.VISIBLE);
				holder.update.setText(str[2]);
				holder.hasUpdate.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		private class Holder {
			TextView update;
			TextView title;
			SmartImageView img;
			ImageView hasUpdate;
		}

	}

	/**
	 * Reports Integer.MAX_VALUE pages so forward swiping does not run out; each page gets a new
	 * image view.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		public Object instantiateItem(ViewGroup view, int position) {
			// Wraps the page onto the focus list: with 3 items, page 7 shows item 7 % 3 = 1.
			final int i = position % focusList.size();
			SmartImageView imageView = null;
			if (i > focusList.size()) {
				return null;
			} else {
				imageView = new SmartImageView(IndexActivity.this);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
				imageView.setImageUrl(focusList.get(i).get("img"), R.drawable.logo);
				// The tag holds the wrapped index, so the click handler finds its entry in
				// focusList.
				imageView.setTag(i);
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int tag = Integer.parseInt(v.getTag().toString());
						HashMap<String, String> map = focusList.get(tag);
						if (MainActivity.isDebug) {
							Log.i(MainActivity.TAG, "focus Tag=" + v.getTag().toString() + ";title=" + map.get("title") + ";app_name=" + map.get("app_name"));
						}
						// A non-empty url is opened with an ACTION_VIEW intent; an empty url opens
						// DetailActivity with the item's app_name and title.
						if (!"".equals(map.get("url"))) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(map.get("url"))));
						} else {
							Intent intent = new Intent(IndexActivity.this, DetailActivity.class);
							intent.putExtra("app_name", map.get("app_name"));
							intent.putExtra("title", map.get("title"));
							startActivity(intent);
						}
					}
				});
				// destroyItem removes this view from the container when the pager destroys the
				// page.
				view.addView(imageView, 0);
			}
			return imageView;
		}
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Index of the dot currently highlighted.
		 */
		private int oldPosition = 0;

		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageSelected(int position) {
			// Uses the same modulo as instantiateItem to map the page to its dot.
			int newPosition = position % focusList.size();
			LinearLayout pointLinear = (LinearLayout) findViewById(R.drawable.all_clear);
			ImageView pointView = (ImageView) pointLinear.getChildAt(oldPosition);
			ImageView curPointView = (ImageView) pointLinear.getChildAt(newPosition);
			// oldPosition moves only when both dots exist, so a missing child leaves the highlight
			// unchanged.
			if (pointView != null && curPointView != null) {
				pointView.setBackgroundResource(R.drawable.feature_point);
				curPointView.setBackgroundResource(R.drawable.feature_point_cur);
				oldPosition = newPosition;
			}
		}
	}

	/**
	 * 异步刷新ui
	 */
	static class IndexHander extends Handler {

		/**
		 * Weak so queued messages do not keep the activity reachable; once it has been collected,
		 * messages are dropped.
		 */
		private WeakReference<IndexActivity> activityRef;

		public IndexHander(IndexActivity index) {
			activityRef = new WeakReference<IndexActivity>(index);
		}

		@Override
		public void handleMessage(Message msg) {
			IndexActivity index = activityRef.get();
			if (index == null) {
				return;
			}
			switch (msg.what) {
			case 0: // 绑定界面
				try {
					index.initUi();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:
				// Message 1 shows the download-failure toast.
				Toast.makeText(index, index.getString(R.string.down_fail), Toast.LENGTH_SHORT).show();
				break;
			case -1:
				// The network is checked again when the message is handled: with none the toast
				// reports no network, otherwise it reports a timeout.
				int nType = UtilTools.checkNetworkInfo(index);
				if (nType == 0) {
					Toast.makeText(index, index.getString(R.string.no_network), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(index, index.getString(R.string.network_timeout), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}

	}
}
