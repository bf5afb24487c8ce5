/*
 * Small shared helpers: a check for an active network connection, mapping a URL or file name to a
 * local path in the package or image directory, and closing a stream while ignoring any failure.
 */
package org.cocos2dx.javascript.doormobi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.Closeable;

public class QpUtils {
	// 是否有可用网络
	public static boolean hasNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// URL对应的本地文件（图片目录）
	public static String pathNameFromURL(String url) {
		return pathNameFromURL(url, HallMgr.EDTYPE_NONE);
	}

	// URL对应的本地文件：整包在下载目录，其它在图片目录
	public static String pathNameFromURL(String url, int type) {
		// Only EDTYPE_PKG uses the package directory; for example, .../x/game.apk becomes QPPKGDIR
		// + game.apk, and any other type gives QPPPNGDIR + game.apk.
		String dir = type == HallMgr.EDTYPE_PKG ? Const.QPPKGDIR : Const.QPPPNGDIR;
		return dir + Uri.parse(url).getLastPathSegment();
	}

	public static String getPngPathNameFromFile(String name) {
		return Const.QPPPNGDIR + name;
	}

	// 关闭文件，忽略失败
	public static void close(Closeable stream) {
		try {
			stream.close();
		} catch (Exception ignore) {
		}
	}
}
