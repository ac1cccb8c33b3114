/*
 * Holds the SDK configuration as one static JSONObject, read from the asset beldelin.json by load
 * and queried through getConfValue and UpdateConf. Readers look at json at call time, so they see
 * the latest load or any later direct change to the field.
 */
package com.beldelin.platform.android;

import android.content.Context;

import java.util.Scanner;

import org.json.JSONObject;

public final class BeldelinConf {
	private static final BeldelinConf INSTANCE = new BeldelinConf();
	static JSONObject json = new JSONObject();

	public static final class UpdateConf {
		public String getRequestUrl() {
			JSONObject update = json.optJSONObject("update");
			// Empty when there is no "update" object or it has no requestUrl.
			return update == null ? "" : update.optString("requestUrl");
		}
	}

	static void load(Context context) {
		try {
			json = new JSONObject(new Scanner(context.getAssets().open("beldelin.json"), "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			BeldelinUtil.logd("BeldelinConf", "beldelin.json:" + e.getMessage());
		}
	}

	public static BeldelinConf getConf() {
		return INSTANCE;
	}

	public UpdateConf getUpdateConf() {
		return new UpdateConf();
	}

	public static String getConfValue(String key) {
		return json.optString(key);
	}
}
