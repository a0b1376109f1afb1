/*
 * Plays one video full-screen in landscape through the SDK's BVideoView and BMediaController,
 * taking the source, title and up to three quality addresses from the launching intent. Playback
 * starts from onResume through message 0 on mUIHandler, which seeks to the position saved in
 * onPause or before a quality or episode switch; completion drops that entry and closes the
 * screen. When stat is 0 the screen also offers a quality menu, a cache button and a season
 * playlist, which is fetched on a worker thread and built on the main thread through message 1. A
 * quality or episode switch updates the fields, sets changePlay and runs onCreate again, which
 * then skips reading the intent and starts the new source itself.
 */
package com.brivolio.android.dmvideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.cyberplayer.sdk.BCyberPlayerFactory;
import com.baidu.cyberplayer.sdk.BMediaController;
import com.baidu.cyberplayer.sdk.BVideoView;
import com.baidu.mobstat.StatService;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself in initUI as the player's prepared, completion, info and error listener, and
 * those callbacks move mPlayerStatus.
 */
public class PlayActivity extends Activity implements BVideoView.OnPreparedListener,
		BVideoView.OnCompletionListener, BVideoView.OnInfoListener, BVideoView.OnErrorListener {

	private String appName;
	private String appTitle;
	/**
	 * Together with stat, it forms the saved-position key, so changing either one reads a
	 * different resume point.
	 */
	private int vid;
	/**
	 * Sent as the id of the playlist request, and compared with the id in its response.
	 */
	private int sid;
	/**
	 * Only the value 0 enables the quality menu, cache button, playlist and the pause on a network
	 * change.
	 */
	private int stat;
	private String name;
	private String seasonName;
	/**
	 * Indexes both addrStr and the sharpness icon array in initUI, so it must stay between 0 and 2
	 * or that array lookup throws.
	 */
	private int videoQualit;
	/**
	 * Holds the source as it was received or chosen, before the scheme handling in onCreate turns
	 * it into mVideoSource.
	 */
	private String path;
	/**
	 * Set only while a quality or episode switch runs onCreate again. It makes onCreate skip the
	 * intent and start playback itself, and it stops onCompletion from finishing the screen.
	 */
	private boolean changePlay;
	private boolean delayCache; 	//用于缓存防止操作频繁

	private PlayListAdapter playListAdapter;
	/**
	 * Each row holds, in index order: id, name, normal address, sid, season name, high address and
	 * super address.
	 */
	private ArrayList<Object[]> listData;
	/**
	 * Written by the worker thread in initPlayList, then read and cleared on the main thread in
	 * initPlayListView.
	 */
	private String playListData;
	/**
	 * Stays null until a non-empty playlist loads, so the hide and touch code checks it before
	 * use.
	 */
	private SlidingDrawer videoSliding;

	// 播放地址
	private String mVideoSource = null;
	// UI控件(内核实例)
	private BVideoView mVV = null;
	// 播放器控制器
	private BMediaController mVVCtl = null;
	// Video区域
	private RelativeLayout mViewHolder = null;
	// controller区域
	private LinearLayout mControllerHolder = null;
	// 屏幕常亮
	private PowerManager.WakeLock mWakeLock = null;
	// 3种清晰度地址
	private String addrStr[] = new String[3];

	private enum PLAYER_STATUS {
		PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED,
	}

	/**
	 * Becomes PREPARING once a source is set and PREPARED after onPrepared. It returns to IDLE
	 * after an error, completion or pause, and onPause saves a position only when it is not IDLE.
	 */
	private PLAYER_STATUS mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;

	// 快退/快进按钮事件
	private View.OnClickListener mPreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Steps back 30 in the player's position and clamps at 0. For example, at 20 it seeks
			// to 0, and at 100 it seeks to 70.
			mVV.seekTo(mVV.getCurrentPosition() < 30 ? 0 : (mVV
					.getCurrentPosition() - 30));
		}
	};

	private View.OnClickListener mNextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Steps forward 30 only when the result stays before the duration. For example, at 95
			// of 120 nothing happens.
			if ((mVV.getCurrentPosition() + 30) < mVV.getDuration()) {
				mVV.seekTo(mVV.getCurrentPosition() + 30);
			}
		}
	};

	/**
	 * Built during activity construction on the main thread, so both messages are handled there.
	 * Message 0 starts the current source, and message 1 builds the playlist from playListData.
	 */
	Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARING;
				// Resume positions are keyed by mode and video id, for example stat 0 and vid 12
				// give "play_0_12". A stored 0 means no position was saved. The seek follows
				// setVideoPath, which starts the new source at 0.
				mVV.setVideoPath(mVideoSource);
				int p=getSharedPreferences("play_position", MODE_PRIVATE).getInt("play_"+stat+"_"+vid, 0);
				if ( p != 0) {
					mVV.seekTo(p);
				}
				mVV.start();
				// Hides the overlays three seconds after playback starts.
				mUIHandler.postDelayed(showRunnable, 3000);
				break;
			case 1:
				initPlayListView();
				break;
			}
		}
	};
	
	private Runnable showRunnable = new Runnable() {
		public void run() {
			findViewById(R.id.controller_holder_top).setVisibility(View.GONE);
			// An open drawer stays visible, so the user can keep choosing an episode.
			if(videoSliding !=null && !videoSliding.isOpened()){
				videoSliding.setVisibility(View.GONE);
			}
			mVVCtl.hide();
		}
	};

	/**
	 * Posted by the sharpness button to close the quality menu after four seconds.
	 */
	private Runnable chooceQualit = new Runnable() {
		public void run() {
			findViewById(R.id.menu_sharpness).setVisibility(View.GONE);
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only stat 0 reacts to connectivity changes. Playback pauses when the network check
			// returns 0 or 2 and the network_setting preference is false.
			if (stat == 0
					&& intent.getAction().equals(
							ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean is3G = getSharedPreferences("setting", MODE_PRIVATE).getBoolean(
						"network_setting", false);
				int net = UtilTools.checkNetworkInfo(PlayActivity.this);
				if (!is3G && (net == 2 || net == 0)) {
					Toast.makeText(PlayActivity.this,
							getString(R.string.play_stop_net_change),
							Toast.LENGTH_LONG).show();
					if (mVV != null) {
						mVV.pause();
					}
				}
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化数据和播放器内核
		if (!changePlay) {
			// 设置横屏
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			// 初始化播放内核
			BCyberPlayerFactory.createEngineManager()
					.initCyberPlayerEngine("YOUR_ACCESS_KEY",
							"YOUR_SECRET_KEY");

			// 获得屏幕常亮操作锁
			mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "lol");
			// 获得传递参数
			Intent intent = getIntent();
			// Missing extras fall back to -1 for stat, 0 for vid and videoQualit, and -100 for
			// sid.
			stat = intent.getIntExtra("stat", -1);
			vid = intent.getIntExtra("vid", 0);
			sid = intent.getIntExtra("sid", -100);
			name = intent.getStringExtra("name");
			seasonName = intent.getStringExtra("season_name");
			videoQualit = intent.getIntExtra("videoQualit", 0);
			appName = intent.getStringExtra("app_name");
			appTitle = intent.getStringExtra("app_name_title");
			// An address that does not decode keeps its received value.
			path = intent.getStringExtra("intent_string");
			addrStr[0] = intent.getStringExtra("video_addr");
			addrStr[1] = intent.getStringExtra("video_addr_high");
			addrStr[2] = intent.getStringExtra("video_addr_super");
			// Decoding stops at the first address that fails, so every address after it also stays
			// as received.
			try {
				path = URLDecoder.decode(path, "utf-8");
				addrStr[0] = URLDecoder.decode(addrStr[0], "utf-8");
				addrStr[1] = URLDecoder.decode(addrStr[1], "utf-8");
				addrStr[2] = URLDecoder.decode(addrStr[2], "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		// 设置内容
		setContentView(R.layout.activity_play);
		Uri uriPath = Uri.parse(path);
		if (uriPath != null) {
			String scheme = uriPath.getScheme();
			if (scheme == null) {
				mVideoSource = uriPath.getPath();
			} else if (scheme.equals("http") || scheme.equals("https")
					|| scheme.equals("rtsp")) {
				mVideoSource = uriPath.toString();
			} else { // file
				mVideoSource = uriPath.getPath();
			}
		}
		
		//调试用
		if (MainActivity.isDebug) {
			Log.i(MainActivity.TAG, "playing : stat=" + stat + ";mVideoSource:"
					+ mVideoSource + ";vid=" + vid + ";sid=" + sid + ";name=" +
  				  name + "seasonName=" + seasonName + ";addr=" + addrStr[0] + ";addr_high="+addrStr[1] +";addr_super="+addrStr[2]);
		}
		
		// init UI
		initUI();
		// A switch calls onCreate directly and no onResume follows, so playback has to be started
		// here. The flag is cleared afterwards so that later callbacks behave normally again.
		if (changePlay) {
			mUIHandler.sendEmptyMessage(0);
			changePlay = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 退出时停止播放并记录播放位置
		if (mPlayerStatus != PLAYER_STATUS.PLAYER_IDLE) {
			// The position is saved before stopPlayback, so the next start through message 0 can
			// seek back to it.
			getSharedPreferences("play_position", MODE_PRIVATE).edit().putInt("play_"+stat+"_"+vid, mVV.getCurrentPosition()).commit();
			mVV.stopPlayback();
		}
		mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
		// 释放屏幕常亮操作锁
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		// The receiver removed next was registered in onResume, so pause and resume calls must
		// stay paired.
		StatService.onPause(this);
		// 注销广播
		unregisterReceiver(mReceiver);
	}

	@SuppressLint("Wakelock")
	@Override
	protected void onResume() {
		super.onResume();
		// 获取 屏幕操作锁、启动播放器
		if (mWakeLock != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
		// Every resume restarts the source, and message 0 seeks to the position that onPause
		// saved.
		mUIHandler.sendEmptyMessage(0);
		// 百度数据统计接入
		StatService.onResume(this);
		// 注册网络监听
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
	}


	/**
	 * 播放准备完成
	 */
	@Override
	public void onPrepared() {
		mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARED;
	}

	/**
	 * 播放完成
	 */
	@Override
	public void onCompletion() {
		// A prepared source that completes outside a switch drops its saved position, so the next
		// play starts at 0, and then the screen closes.
		if (mPlayerStatus == PLAYER_STATUS.PLAYER_PREPARED
				&& !changePlay) {
			getSharedPreferences("play_position", MODE_PRIVATE).edit().remove("play_"+stat+"_"+vid).commit();
			finish();
		}
		mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
	}
	
	/**
	 * 错误处理，内核会在播放错误时自动调用
	 */
	@Override
	public boolean onError(int what, int extra) {
		// The status returns to IDLE, so onPause will neither save a position nor stop playback
		// again.
		mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
		mVV.stopPlayback();
		return true;
	}

	/**
	 * 警告处理
	 */
	@Override
	public boolean onInfo(int what, int extra) {
		return false;
	}

	/**
	 * 初始化UI
	 */
	private void initUI() {
		mViewHolder = (RelativeLayout) findViewById(R.id.view_holder);
		mControllerHolder = (LinearLayout) findViewById(R.id.controller_holder);
		// A new view and controller are created each time onCreate runs, including after a switch,
		// because setContentView has just replaced the layout.
		mVV = new BVideoView(this);
		mVVCtl = new BMediaController(this);
		mViewHolder.addView(mVV);
		mControllerHolder.addView(mVVCtl);

		mVV.setOnPreparedListener(this);
		mVV.setOnCompletionListener(this);
		mVV.setOnErrorListener(this);
		mVV.setOnInfoListener(this);

		mVVCtl.setPreNextListener(mPreListener, mNextListener);
		mVV.setMediaController(mVVCtl);
		
		//播放内核解码类型
		mVV.setDecodeMode(1);
		// Returning false leaves the touch unconsumed. While the controller shows, the top bar and
		// drawer appear and the three-second hide timer restarts; otherwise they hide and an open
		// drawer closes.
		mVV.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				LinearLayout func = (LinearLayout) findViewById(R.id.controller_holder_top);
				if (mVVCtl.isShowing()) {
					func.setVisibility(View.VISIBLE);
					if(videoSliding!=null){
						videoSliding.setVisibility(View.VISIBLE);
					}
					mUIHandler.removeCallbacks(showRunnable);
					mUIHandler.postDelayed(showRunnable, 3000);
				} else {
					func.setVisibility(View.GONE);
					if(videoSliding !=null){
						if (videoSliding.isOpened()) {
							videoSliding.close();
						}
						videoSliding.setVisibility(View.GONE);
					}
				}
				findViewById(R.id.menu_sharpness).setVisibility(View.GONE);
				return false;
			}
		});

		TextView videoTitleName = (TextView) findViewById(R.id.play_title_name);
		videoTitleName.setText(name);

		ImageButton sharpness = (ImageButton) findViewById(R.id.play_sharpness);
		// Only stat 0 gets the quality icon, the playlist drawer, the quality menu, the cache
		// button and the season playlist.
		if (stat == 0) {
			sharpness.setVisibility(View.VISIBLE);
			// videoQualit picks the icon, so a value of 1 shows video_g.
			sharpness.setImageResource(new int[] {
					R.drawable.video_b, R.drawable.video_g,
					R.drawable.video_c}[videoQualit]);
			findViewById(R.id.slidingdrawer_video).setVisibility(View.VISIBLE);
			initQualitCheck();
			findViewById(R.id.play_download).setVisibility(View.VISIBLE);
			initPlayList();
		} else {
			sharpness.setVisibility(View.GONE);
			findViewById(R.id.play_download).setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * UI控件监听
	 * 
	 * @param v
	 */
	public void eventListen(View v) {
		// Handles the back, sharpness and cache buttons by view id.
		switch (v.getId()) {
		case R.id.play_back:
			finish();
			break;
		case R.id.play_sharpness:
			if (stat == 0) {
				findViewById(R.id.menu_sharpness).setVisibility(View.VISIBLE);
				mUIHandler.postDelayed(chooceQualit, 4000);
			}
			break;
		case R.id.play_download:
			if (stat == 0) {
				// After one cache tap is accepted, delayCache ignores further taps for five
				// seconds.
				if (!delayCache) {
					delayCache = true;
				} else {
					return;
				}
				mUIHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						delayCache = false;
					}
				}, 5000);
				
				// A new cache starts only when the cache status for this vid is below 1; otherwise
				// a toast is shown.
				if ((DBOpenHelper.getInstance(PlayActivity.this)
						.getVideoCacheStatus(vid)) < 1) {
					// getSettingAddr picks an address by the down_qualit setting, which defaults
					// to 2. An empty first element means no address can be used, so nothing
					// starts.
					String[] arr = UtilTools.getSettingAddr(addrStr[0],
							addrStr[1], addrStr[2], getSharedPreferences(
									"setting", MODE_PRIVATE).getInt("down_qualit", 2));
					if (arr[0].equals("")) {
						break;
					}
					// When getCanUsedSpace reports less than 50000000, a dialog is shown instead
					// of caching.
					if(UtilTools.getCanUsedSpace(PlayActivity.this)<50000000L){
						new AlertDialog.Builder(this).setTitle(getString(R.string.no_space_title)).setPositiveButton(getString(R.string.sure), null).show();
						break;
					}
					//开始缓存
					new AddCacheUtil(this.getApplicationContext(), vid, arr[0],
							sid, seasonName, appTitle, name, appName).init();
				} else {
					Toast.makeText(PlayActivity.this, "已缓存", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(PlayActivity.this, "已下载完成",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * 视频质量选择
	 */
	private void initQualitCheck() {
		Button[] qualitButtons = new Button[] {
				(Button) findViewById(R.id.video_normal),
				(Button) findViewById(R.id.video_high),
				(Button) findViewById(R.id.video_super), };	
		// Buttons 0 to 2 match addrStr 0 to 2. The current quality is marked and gets no listener,
		// any other quality with an address switches on click, and an empty address is greyed out.
		// trim requires every address to be non-null here.
		for (int m = 0; m < 3; m++) {
			if (!"".equals(addrStr[m].trim())) {
				if (videoQualit == m) {
					qualitButtons[m].setCompoundDrawablesWithIntrinsicBounds(
							null,
							null,
							getResources().getDrawable(R.drawable.point_play),
							null);
					qualitButtons[m].setBackgroundColor(getResources()
							.getColor(R.color.qualit_video_check_bg));
				} else {
					qualitButtons[m].setCompoundDrawablesWithIntrinsicBounds(
							null, null, null, null);
					qualitButtons[m].setBackgroundColor(getResources()
							.getColor(R.color.transparent));
					final int quality = m;
					qualitButtons[m].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A network check of 0 refuses the switch with a toast, and so does 2
							// when the network_setting preference is false.
							int net=UtilTools.checkNetworkInfo(PlayActivity.this);
							if(net==0){
								Toast.makeText(PlayActivity.this, getString(R.string.no_network), Toast.LENGTH_LONG).show();
							}else if(net==2&&!getSharedPreferences("setting", MODE_PRIVATE).getBoolean("network_setting", false)){
								Toast.makeText(PlayActivity.this, getString(R.string.set_mobile_no_play_online), Toast.LENGTH_LONG).show();
							}else{
								// addrStr already holds decoded addresses and the second run of
								// onCreate skips decoding, so path is used as it is.
								path = addrStr[quality];
							  videoQualit = quality;		
							  // The position is saved under the unchanged stat and vid key, so the
							  // new quality resumes where the old one stopped.
							  getSharedPreferences("play_position", MODE_PRIVATE).edit().putInt("play_"+stat+"_"+vid, mVV.getCurrentPosition()).commit();
								findViewById(R.id.menu_sharpness).setVisibility(
										View.GONE);
								changePlay = true;
								mVV.stopPlayback();
								onCreate(null);
							}
						}
					});
				}
			} else {
				qualitButtons[m].setCompoundDrawablesWithIntrinsicBounds(null,
						null, null, null);
				qualitButtons[m].setBackgroundColor(getResources().getColor(
						R.color.transparent));
				qualitButtons[m].setTextColor(getResources().getColor(
						R.color.color3));			
			}
		}

	}

	/**
	 * 播放列表初始化
	 */
	private void initPlayList() {
		// The request runs off the main thread, and its result comes back through message 1.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(PlayActivity.this
							.getString(R.string.url_dmvideo)
							+ "season?id="
							+ sid + "&app_name=" + appName).openConnection();
					// Connecting and reading are each limited to 5000 ms.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					// Only a 200 response with a non-blank body triggers the playlist build. Any
					// exception is printed, and the playlist is then not built.
					int statusCode = conn.getResponseCode();
					if (statusCode == 200) {
						InputStream inputStream = conn.getInputStream();
						playListData = new String(UtilTools.read(inputStream));
						if (!"".equals(playListData.trim())) {
							mUIHandler.sendEmptyMessage(1);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * 播放列表UI更新
	 */
	private void initPlayListView() {
		try {
			JSONObject resultData = new JSONObject(playListData);
			playListData = null;
			// A response is used only when error_code is 0 and its id matches the current sid, so
			// a reply for another season is ignored.
			if (resultData.getInt("error_code") == 0
					&& resultData.getInt("id") == sid) {
				JSONArray jArray = resultData.getJSONArray("result");
				listData = new ArrayList<Object[]>();
				for (int i = 0, j = jArray.length(); i < j; i++) {
					JSONObject jsonObject = jArray.getJSONObject(i);
					Object temp[] = {
							jsonObject.getInt("id"),
							jsonObject.getString("name"),
							jsonObject.getString("video_addr"),
							sid,
							seasonName,
							jsonObject.getString("video_addr_high"),
							jsonObject.getString("video_addr_super") };
					listData.add(temp);
				}
				// An empty result leaves the drawer unwired and videoSliding null.
				if (listData.size() > 0) {
					ListView listContent = (ListView) findViewById(R.id.play_list_content);
					videoSliding = (SlidingDrawer) findViewById(R.id.slidingdrawer_video);
					videoSliding
							.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
								@Override
								public void onDrawerOpened() {
									findViewById(R.id.controller_holder_top)
											.setVisibility(View.GONE);
									mVVCtl.hide();
								}
							});
					videoSliding
							.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
								@Override
								public void onDrawerClosed() {
									videoSliding.setVisibility(View.GONE);
								}
							});

					TextView playListTitle = (TextView) findViewById(R.id.play_list_title);
					playListTitle.setText(seasonName);

					playListAdapter = new PlayListAdapter(this, listData);
					listContent.setAdapter(playListAdapter);
					// Highlights the row whose id equals the playing vid; if no row matches, none
					// is selected.
					for (int i = 0, j = listData.size(); i < j; i++) {
						if ((Integer) listData.get(i)[0] == vid) {
							playListAdapter.setSelectItem(i);
							break;
						}
					}
					listContent
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(
										AdapterView<?> parent,
										View view,
										int position,
										long id) {
									playListAdapter.setSelectItem(position);
									playListAdapter.notifyDataSetChanged();
					
									videoSliding.close();
									int net = UtilTools
											.checkNetworkInfo(PlayActivity.this);
									if (net == 0) {
										Toast.makeText(PlayActivity.this,
												getString(R.string.no_network),
												Toast.LENGTH_LONG).show();
									} else if (net == 2
											&& !getSharedPreferences("setting",
													MODE_PRIVATE).getBoolean(
													"network_setting", false)) {
										Toast.makeText(
												PlayActivity.this,
												getString(R.string.set_mobile_no_play_online),
												Toast.LENGTH_LONG).show();
									} else {
										// The old episode's position is saved under its own vid,
										// before vid changes below.
										getSharedPreferences("play_position", MODE_PRIVATE).edit().putInt("play_"+stat+"_"+vid, mVV.getCurrentPosition()).commit();
										Object[] obj = listData.get(position);
										try {
											// getSettingAddr uses the play_qualit setting, which
											// defaults to 0. It returns the chosen address and, in
											// element 1, that address's quality index as text; an
											// empty address cancels the switch.
											String[] arr = UtilTools
													.getSettingAddr(
															obj[2].toString(),
															obj[5].toString(),
															obj[6].toString(),
															getSharedPreferences(
																	"setting",
																	MODE_PRIVATE).getInt(
																	"play_qualit",
																	0));
											if (arr[0].equals("")) {
												return;
											}
											path = URLDecoder.decode(arr[0],
													"utf-8");
											videoQualit = Integer
													.parseInt(arr[1]);
											// Setting stat to 0 means the rebuilt screen gets the
											// quality menu, cache button and playlist again.
											stat = 0;
											vid = (Integer) obj[0];
											sid = (Integer) obj[3];
											name = obj[1].toString();
											seasonName = obj[4].toString();
											addrStr[0] = URLDecoder.decode(obj[2].toString(), "utf-8");
											addrStr[1] = URLDecoder.decode(obj[5].toString(), "utf-8");
											addrStr[2] = URLDecoder.decode(obj[6].toString(), "utf-8");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										} catch (IllegalArgumentException e) {
											// an address that does not decode is not switched to
											e.printStackTrace();
											return;
										}
										// The history entry is written on its own thread, using
										// the new episode's fields.
										new Thread(new AddPlayHistory(
												PlayActivity.this
														.getApplicationContext(),
												vid, sid, name, seasonName,
												appTitle, appName,
												addrStr[0], addrStr[1], addrStr[2])).start();

										// Restarts through the same path as a quality switch: the
										// flag is set, the old source stops, and onCreate runs
										// again.
										changePlay = true;
										mVV.stopPlayback();
										onCreate(null);
									}
								}
							});

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
