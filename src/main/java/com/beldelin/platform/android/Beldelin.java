/*
 * Public entry points of the SDK. init loads the JSON configuration and only then starts
 * auto-update on the updater singleton, and checkForUpdate hands a callback to that same
 * singleton. asyncRequest runs request on a new RequestThread, which passes either the response
 * body or the kind of IOException to a RequestListener. request itself is a blocking HTTP call,
 * and the update check also uses it directly.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Scanner;

public final class Beldelin {
	public interface DownloadListener {
		public void onChangeStat(int stat, String msg);
	}

	public interface RequestListener {
		public void onComplete(String response);
		public void onIOException(IOException e);
		public void onFileNotFoundException(FileNotFoundException e);
		public void onMalformedURLException(MalformedURLException e);
	}

	public static void init(Activity activity) {
		BeldelinConf.load(activity);
		BeldelinUpdater.getInstance().startAutoUpdate(activity);
	}

	public static void checkForUpdate(Activity activity, BeldelinUpdater.Callback callback) {
		BeldelinUpdater.getInstance().checkForUpdate(activity, callback);
	}

	/**
	 * The value is empty when the configuration has no "location" key, because getConfValue uses
	 * optString; BeldelinLang then falls back to English.
	 */
	public static String getLocation() {
		return BeldelinConf.getConfValue("location");
	}

	// Sign-in is not part of this code: a plain stand-in in which no user is signed in.
	public static boolean isLogin() {
		return false;
	}

	public static String getUserId() {
		return "";
	}

	public static void asyncRequest(String url, Bundle params, String method, RequestListener listener) {
		new RequestThread(url, params, method, listener).start();
	}

	static String request(String url, Bundle params, String method) throws IOException {
		String form = "";
		// A null Bundle sends no parameters. Each value goes through String.valueOf, so a null
		// value is sent as the text "null".
		for (String key : params == null ? new HashSet<String>() : params.keySet()) {
			form += "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8");
		}
		// Only the leading separator is dropped: keys a=1 and b="x y" give "&a=1&b=x+y", then
		// "a=1&b=x+y".
		form = form.replaceFirst("&", "");
		boolean get = "GET".equals(method);
		if (get && !form.isEmpty()) {
			// GET puts the form in the query string, joined with & when the URL already has a
			// query. Any other method writes the form as the body below.
			url += (url.contains("?") ? "&" : "?") + form;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		if (!get) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// The \A delimiter turns the whole stream into one token, and an empty body has no token,
		// so it gives "". For HttpURLConnection, a 404 answer makes getInputStream throw
		// FileNotFoundException.
		Scanner body = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
		return body.hasNext() ? body.next() : "";
	}
}
