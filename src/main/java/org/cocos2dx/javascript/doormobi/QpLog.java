/*
 * Writes debug messages to logcat under the fixed tag QpLog.
 */
package org.cocos2dx.javascript.doormobi;

import android.util.Log;

public class QpLog {
	private static final String TAG = "QpLog";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}
}
