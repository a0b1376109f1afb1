/*
 * Runs a download queue kept in the database, one video at a time. start spawns a thread that
 * checks the network and the mobile-data setting, reads the queued rows, resumes the row at status
 * 4 or promotes the first row to 4, and hands it to a FileDownLoader. ListenDownLoadData forwards
 * progress to the cache screen. On completion it marks the row done and calls reStart, which
 * clears loader and thread so the next start takes the following row. Those two fields are the
 * shared state that tells a new start whether a download is already underway.
 */
package com.brivolio.android.dmvideo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/*
 * 下载管理类，获取下载地址启动文件下载
 */
public class FileDownManage {
	protected Thread thread;
	protected FileDownLoader loader;
	/**
	 * Created on the first getInstance call, which fixes its context; contexts passed later are
	 * ignored.
	 */
	private static FileDownManage instance;
	private Context context;

	private FileDownManage(Context context) {
		this.context = context;
	}

	public static FileDownManage getInstance(Context context) {
		if (instance == null) {
			instance = new FileDownManage(context);
		}
		return instance;
	}

	/**
	 * 启动下载线程，某个下载结束后也会重新触发
	 */
	public void start() {
		// True while a download is in progress or an earlier start's thread is still alive; each
		// thread keeps its own value. reStart clears both first, so a restart after a finished
		// download sees false.
		final boolean running = loader != null || (thread != null && thread.isAlive());
		thread = new Thread(new Runnable() {
			public void run() {
				// A result of 0 ends the run; 2 is the mobile case and is allowed only when
				// network_setting, default false, is true.
				int nType = UtilTools.checkNetworkInfo(context);
				if (nType == 0) {
					// 无可用网络，不下载
				} else {
					// 读取设置：3G网络下是否允许下载
					SharedPreferences preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
					boolean network = preferences.getBoolean("network_setting", false);
					if (nType == 2 && !network) {
						// 3G网络且未允许，不下载
					} else {
						// Rows with status above 2 are candidates, 4 being the one downloading;
						// the count sent to MainActivity counts status above 1 instead.
						ArrayList<Map<String, Object>> result = DBOpenHelper.getInstance(context).getCacheItem(" where status>2");
						if (MainActivity.isDebug) {
							Log.i(MainActivity.TAG, "isRunning=" + running + ";下载记录size=" + result.size() + ";pid=" + Thread.currentThread().getId());
						}
						// MainActivity存活时，更新缓存提示数
						if (MainActivity.isLive) {
							MainActivity.handler.sendMessage(Message.obtain(MainActivity.handler, 0, DBOpenHelper.getInstance(context).getCacheItemCount(" where status>1")));
						}
						int vid = 0;
						long fsize = 0;
						int tag = 0;
						String addr = "";
						if (result.size() > 0) {
							// A row already at status 4 is resumed, but if a download is running
							// the thread exits so a second loader is not created.
							for (int i = 0, len = result.size(); i < len; i++) {
								if ((Integer) result.get(i).get("status") == 4) {
									if (running) {
										return;
									}
									vid = (Integer) result.get(i).get("vid");
									addr = result.get(i).get("addr").toString();
									fsize = (Integer) result.get(i).get("fsize");
									tag = (Integer) result.get(i).get("type");
									break;
								}
							}
							// With no row at status 4, the first row in query order becomes the
							// current download.
							if (vid == 0) {
								vid = (Integer) result.get(0).get("vid");
								addr = result.get(0).get("addr").toString();
								fsize = (Integer) result.get(0).get("fsize");
								tag = (Integer) result.get(0).get("type");
								DBOpenHelper.getInstance(context).updateStatus(vid, 4); // 把不是下载中的状态修改下，修改成正在下载中
							}
						}
						// If vid, size, type or address is missing, nothing starts: the row is paused
						// so that it does not hold status 4, and the queue goes on with the next row.
						if (vid != 0 && fsize != 0 && tag != 0 && !"".equals(addr)) {
							if (CacheActivity.listRight != null && CacheActivity.listRight.size() > 0) {
								int len = CacheActivity.listRight.size();
								int p = -1;
								for (int i = 0; i < len; i++) {
									// p is the row's index in the cache screen list, or -1 when it
									// is not listed; it goes as arg1, with arg2 4 and the
									// downloading text.
									if (Integer.parseInt(CacheActivity.listRight.get(i).get("vid").toString()) == vid) {
										p = i;
										break;
									}
								}
								CacheActivity.cacheHandler.sendMessage(Message.obtain(CacheActivity.cacheHandler, 2, p, 4, context.getString(R.string.downing_now)));
								if (MainActivity.isDebug) {
									Log.i(MainActivity.TAG, "send message to start down this video vid=" + vid + ";it's position = " + p);
								}
							}
							// While loader is set, later start calls compute running as true,
							// until stop clears it.
							loader = new FileDownLoader(context, addr, vid);
							loader.get(new ListenDownLoadData(vid, fsize, tag), fsize);
						} else if (vid != 0) {
							DBOpenHelper.getInstance(context).updateStatus(vid, 2);
							// The thread field still points to this live thread, so the new run
							// sees running true; this only matters if another row still holds
							// status 4.
							start();
						}
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * The old thread is only dereferenced, not interrupted. Clearing it makes the next start run
	 * with running false.
	 */
	protected void stop() {
		if (loader != null) {
			loader.stopTodb();
			loader.pause = true;
			loader = null;
		}
		if (thread != null) {
			thread = null;
		}
	}

	protected void reStart() {
		stop();
		start();
	}

	/**
	 * 下载进度监听类
	 */
	class ListenDownLoadData implements DownloadProgressListener {

		/**
		 * Expected total bytes; a reported size equal to it is the only completion signal.
		 */
		private long fsize;
		private int vid;
		private int type;

		public ListenDownLoadData(int vid, long size, int type) {
			this.vid = vid;
			this.fsize = size;
			this.type = type;
		}

		public void onDownloadSize(long size) {
			// Completion marks the row status 1, measures type 1 rows on disk, sends message 4 to
			// the cache screen, then reStart begins the next queued row.
			if (fsize == size) {
				DBOpenHelper.getInstance(context).updateStatus(vid, 1);
				if (type == 1) {
					calcM3u8FileSize();
				}
				if (CacheActivity.listRight != null && CacheActivity.listRight.size() > 0) {
					CacheActivity.cacheHandler.sendEmptyMessage(4);
					if (MainActivity.isDebug) {
						Log.i(MainActivity.TAG, "vid=" + vid + " has down over and message to know CacheActivity to refresh");
					}
				}
				getInstance(context).reStart();
			} else {
				if (CacheActivity.listRight != null && CacheActivity.listRight.size() > 0) {
					// Progress message what 0 carries the byte count cast to int as arg1 and the
					// vid as obj.
					CacheActivity.cacheHandler.sendMessage(Message.obtain(CacheActivity.cacheHandler, 0, (int) size, vid));
					if (MainActivity.isDebug) {
						Log.i(MainActivity.TAG, "send message downing ... vid=" + vid + ";size=" + size + ";pid=" + Thread.currentThread().getId());
					}
				}
			}
		}

		/**
		 * 计算m3u8文件下载大小
		 */
		private void calcM3u8FileSize() {
			// On its own thread, sums the lengths of the files in the cache directory for this vid
			// and stores the total as the row's m3u8 size; an exception is only printed.
			new Thread(new Runnable() {
				public void run() {
					try {
						String path = UtilTools.getAppFilePath(context, "cache");
						if (!"".equals(path)) {
							path += vid;
							File rootFile = new File(path);
							if (rootFile.exists() && rootFile.isDirectory()) {
								int size = 0;
								File[] files = rootFile.listFiles();
								for (File f : files) {
									size += f.length();
								}
								DBOpenHelper.getInstance(context).updateM3u8Size(vid, size);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
}
