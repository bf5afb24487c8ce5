/*
 * Reads device and app identifiers. Where a value is null, or the lookup throws the caught
 * exception, the methods return 0 or an empty string instead. The UUID is generated once and then
 * kept in preferences.
 */
package org.cocos2dx.javascript.doormobi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class Utils {
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 stands for an unknown version when the package lookup fails.
			return 0;
		}
	}

	public static String getImei(Context context) {
		try {
			return orEmpty(telephony(context).getDeviceId());
		} catch (SecurityException e) {
			return ""; // Android 10起普通应用无权读取
		}
	}

	public static String getImsi(Context context) {
		try {
			return orEmpty(telephony(context).getSubscriberId());
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getDeviceMac(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return orEmpty(wifi.getConnectionInfo().getMacAddress());
	}

	// 首次生成后保存，之后不变
	public static String getDeviceUUID(Context context) {
		// Kept in the private preferences file named device, so the same value comes back until
		// the app's data is cleared.
		SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		String uuid = prefs.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// apply writes to disk in the background, but the in-memory preferences already hold
			// the value, so a later call in the same process reads it back.
			prefs.edit().putString("uuid", uuid).apply();
		}
		return uuid;
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}
}
