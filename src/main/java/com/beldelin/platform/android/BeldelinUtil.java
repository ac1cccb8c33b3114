/*
 * Small helpers for debug logging, JSON parsing, the app's version name and a per-install device
 * id.
 */
package com.beldelin.platform.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class BeldelinUtil {
	public static void logd(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static JSONObject parseJson(String json) throws JSONException {
		return new JSONObject(json);
	}

	public static String getApplicationVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name yields an empty version instead of an exception.
			return "";
		}
	}

	/**
	 * Synchronized so that two threads making the first call cannot each create and store a
	 * different id. The id is created once, saved with a synchronous commit under "deviceUuid" in
	 * the "beldelin" preferences, and then reused until the app data is cleared.
	 */
	public static synchronized String getDeviceUuid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("beldelin", Context.MODE_PRIVATE);
		String uuid = prefs.getString("deviceUuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("deviceUuid", uuid).commit();
		}
		return uuid;
	}
}
