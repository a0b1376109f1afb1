/*
 * Queues a video for offline caching on a background thread. It checks connectivity and the
 * address, URL-decodes the address, and asks FileDownLoader for the size and type. It then writes
 * a cache row through DBOpenHelper and reports the outcome to MainActivity.mainHandler as message
 * 0, 1, 2 or 3. Call init() after construction; it returns at once and all network and database
 * work happens off the UI thread.
 */
package com.brivolio.android.dmvideo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AddCacheUtil {
	private Context context;
	private int vid; //视频id
	String appName; 
	private String addr; //视频地址
	private int sid;
	private String seasonName;
	private String appTitle;
	private String title;

	public AddCacheUtil(Context context, int vid, String addr, int sid, String seasonName, String appTitle, String title, String appName) {
		this.context = context;
		this.vid = vid;
		this.addr = addr;
		this.sid = sid;
		this.seasonName = seasonName;
		this.appTitle = appTitle;
		this.title = title;
		this.appName = appName;
	}
	public void init() {
		new Thread(new Runnable() { //在子线程中进行网络和数据库操作
			@Override
			public void run() {
				int netStat = UtilTools.checkNetworkInfo(context); //0无网络,1wifi,2 手机网络
				if (netStat == 0) {
					MainActivity.mainHandler.sendEmptyMessage(0);
					return;
				} else {
					// An empty address is only checked once a network exists, so message 0 takes
					// precedence over message 1.
					if ("".equals(addr)) {
						MainActivity.mainHandler.sendEmptyMessage(1);
						return;
					}
				}
				//先对视频地址进行URL解码
				try {
					// A decoding failure is only logged, and the undecoded address is then used
					// for the download.
					addr = URLDecoder.decode(addr, "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				}
				final FileDownLoader loader = new FileDownLoader(context, addr, vid);
				loader.init();
				long fsize = loader.getFsize();
				final int type = loader.getType(); // 文件视频地址的类型
				if (MainActivity.isDebug) {
					Log.i(MainActivity.TAG, "addr=" + addr + ";fsize=" + fsize
							+ ";vid=" + vid + ";type=" + type);
				}
				// A row is saved when the loader reports type 0, or a positive size for a
				// non-empty address; otherwise message 2 is sent and nothing is stored.
				if (type == 0 || (fsize > 0 && !addr.equals(""))) {
					//手机网络且不允许3G缓存时，只加入缓存队列。其他状态下直接开始下载
					SharedPreferences settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
					boolean is3G = settings.getBoolean("network_setting", false);
					// On mobile data (netStat 2) with "network_setting" off, the row gets status
					// "2" and no download starts; in every other case it gets status "3" and the
					// download manager is started.
					if (netStat == 2 && !is3G) {
						DBOpenHelper.getInstance(context).setVideoCache(
								new Object[] { vid + "", title, addr, sid,
										seasonName, fsize, "2", type, appTitle, appName});
					} else {
						DBOpenHelper.getInstance(context).setVideoCache(
								new Object[] { vid + "", title, addr, sid,
										seasonName, fsize, "3", type, appTitle, appName});
						FileDownManage.getInstance(context).start();
					}
					MainActivity.mainHandler.sendEmptyMessage(3); // 视频加入到队列成功
				} else {
					MainActivity.mainHandler.sendEmptyMessage(2);
				}
			}
		}).start();
	}
}
