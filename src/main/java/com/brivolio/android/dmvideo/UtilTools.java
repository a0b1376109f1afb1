/*
 * Static helpers, none holding state, used across the app. The storage helpers build paths from
 * the downPath setting that StartActivity saves and return empty strings, an empty array or 0 when
 * the card is not mounted. The stream helper reads to the end without closing, so the two file
 * helpers open and close their own streams around it, using UTF-8. The remaining helpers cover the
 * network type, the video type of an address, quality fallback, free space, recursive deletion and
 * the version code.
 */
package com.brivolio.android.dmvideo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 工具类
 */
public class UtilTools {

	/**
	 * 网络状态: 0 无网络, 1 wifi, 2 手机网络
	 */
	public static int checkNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network and a known but unconnected one both give 0.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Every connected type other than wifi counts as 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	private static boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 应用目录: downPath + file_uri, 以分隔符结尾; 无法写入时为 ""
	 */
	public static String getAppFilePath(Context context) {
		if (!isMounted()) {
			return "";
		}
		String downPath = context.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("downPath", "");
		if ("".equals(downPath)) {
			return "";
		}
		// The two are joined as strings with nothing inserted between them.
		return downPath + context.getString(R.string.file_uri);
	}

	/**
	 * 应用目录下的文件夹, 以分隔符结尾; 无法写入时为 ""
	 */
	public static String getAppFilePath(Context context, String folder) {
		String path = getAppFilePath(context);
		if ("".equals(path)) {
			return "";
		}
		// E.g. an app path ending "/app/" with folder "video" gives ".../app/video/".
		return path + folder + "/";
	}

	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// Reads to end of stream; closing in is left to the caller.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	public static void saveStringToFile(File file, String data) throws IOException {
		// Opens in overwrite mode, so an existing file is truncated.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public static String readStringFromFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			return new String(read(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * 视频类型: 1 m3u8, 2 mp4, 0 其他 (不看地址的参数部分)
	 */
	public static int getVideoType(String address) {
		String path = address;
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		path = path.toLowerCase();
		if (path.endsWith(".m3u8")) {
			return 1;
		} else if (path.endsWith(".mp4")) {
			return 2;
		}
		return 0;
	}

	/**
	 * 按清晰度 (0 标清, 1 高清, 2 超清) 取地址; 该清晰度没有地址时依次取更低的。
	 * 返回 {地址, 清晰度}; 都没有时返回 {"", "0"}
	 */
	public static String[] getSettingAddr(String normal, String high, String superAddr, int quality) {
		String[] addrs = { normal, high, superAddr };
		// quality must be 0 to 2. E.g. quality 2 with an empty super and a blank high address
		// falls to normal and returns "0".
		for (int i = quality; i >= 0; i--) {
			// trim is used only for the test; the returned address keeps its whitespace.
			if (!"".equals(addrs[i].trim())) {
				return new String[] { addrs[i], String.valueOf(i) };
			}
		}
		return new String[] { "", "0" };
	}

	/**
	 * 下载目录所在存储的可用字节数; 未挂载时为 0
	 */
	@SuppressWarnings("deprecation")
	public static long getCanUsedSpace(Context context) {
		if (!isMounted()) {
			return 0;
		}
		String root = context.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("downPath", "");
		if ("".equals(root)) {
			// Falls back to the card root when no download path is saved.
			root = Environment.getExternalStorageDirectory().getPath();
		}
		StatFs sf = new StatFs(root);
		// Cast to long before multiplying, so large cards cannot overflow int; e.g. 1,000,000
		// blocks of 4096 bytes is about 4 GB.
		return (long) sf.getAvailableBlocks() * sf.getBlockSize();
	}

	/**
	 * 删除文件, 或文件夹及其全部内容
	 */
	public static void delFile(File file) {
		if (file.isDirectory()) {
			// Children go first because a directory can only be deleted once empty; listFiles
			// gives null on an I/O error.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delFile(child);
				}
			}
		}
		file.delete();
	}

	public static String getSdcardPath() {
		if (!isMounted()) {
			return "";
		}
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * 可选作下载目录的存储根目录 (只有主存储)
	 */
	public static String[] getSdcardPathAll() {
		if (!isMounted()) {
			return new String[0];
		}
		return new String[] { Environment.getExternalStorageDirectory().getPath() };
	}

	public static int getCurrentVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Returns 0 if the package cannot be found.
			return 0;
		}
	}
}
