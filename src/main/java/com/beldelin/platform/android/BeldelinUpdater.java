/*
 * A singleton that asks a remote endpoint whether a newer app version exists, then either reports
 * that no update is needed or posts an update dialog on the UI thread. startAutoUpdate reads the
 * "autoUpdate" setting, stores the target package, resets the counters, keeps the activity weakly
 * and calls requestUpdate. checkForUpdate reuses that stored package, adds a caller callback and
 * shows a progress dialog. requestUpdate hands its first three checks to UpdateCheckTask on a
 * cached pool; later calls reparse the response cached in SharedPreferences under "resp". Results
 * reach the UI thread through notifyResult: 0 means no update is needed, 1 means the request URL
 * is empty, 2 means a server error or bad JSON.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class BeldelinUpdater {
	
	private static final BeldelinUpdater INSTANCE = new BeldelinUpdater();
	static String TAG = "BeldelinUpdater";
	/**
	 * Counts network checks since the last startAutoUpdate; at 3, requestUpdate stops using the
	 * network and reads the cached response.
	 */
	int checkCount = 0;
	
	public interface Callback {
		public void onComplete(int ret, String retMsg);
	}
	String updatePackage ;
	BeldelinLang lang;
	WeakReference<Activity> activityRef;
	Callback callback;
	private ExecutorService executor;
	/**
	 * Becomes true once an update dialog is posted, which blocks further requests and a second
	 * dialog; only startAutoUpdate clears it.
	 */
	private boolean updating = false;
	String currentVersion = "";
	private BeldelinUpdater(){
		
	}
	static BeldelinUpdater getInstance(){
		return INSTANCE;
	}
	
	/**
	 * activityRef must be set before this runs; if the activity has been collected, the result is
	 * silently dropped.
	 */
	void notifyResult(int code, String retMsg){
		BeldelinUtil.logd(TAG, "callback:"+code+":retMsg:"+retMsg+":"+callback);
		if( activityRef.get() != null ){
			activityRef.get().runOnUiThread(new ResultNotifier(this, code, retMsg));
		}
	}
	/**
	 * Expects retcode, retmsg and, when retcode is 0, a data object with all five update keys; any
	 * missing key throws JSONException to the caller.
	 */
	void parseResponse(String resp) throws JSONException {
		if( activityRef.get() == null ){
			return;
		}
		JSONObject jsonObj = BeldelinUtil.parseJson(resp);
		int retCode = jsonObj.getInt("retcode");
		String retMsg = jsonObj.getString("retmsg");
		if (retCode == 0) {
			jsonObj = jsonObj.getJSONObject("data");
			String lastVersion = jsonObj.getString("last_version");
			boolean isForce = jsonObj.getBoolean("force_update");
			int type = jsonObj.getInt("update_type");
			String updateUrl = jsonObj.getString("update_url");
			String updateNotice = jsonObj.getString("update_notice");
			// The raw response is committed before the version check, so the cached fallback also
			// covers the case where no update is needed.
			activityRef.get().getSharedPreferences(TAG, Activity.MODE_PRIVATE).edit().putString("resp", resp).commit();
			if(!isNewerVersion(lastVersion, currentVersion)){
				notifyResult(0, "Don't need update");
				return ;
			}
			// Closes the progress dialog that checkForUpdate opened before the update dialog
			// appears.
			BeldelinToastUtil.hideProgressDialog();
			if(activityRef.get() != null && !updating ){
				updating = true;
				activityRef.get().runOnUiThread(new UpdateDialogTask(this, updateNotice, isForce, type, lastVersion, updateUrl) );
			}
		} else {
			notifyResult(2, retMsg);
		}
	}
	/**
	 * Compares versions numerically, segment by segment, and treats missing segments as 0. For
	 * example, remote "1.10" against local "1.9" gives 10 > 9, so true; "1.2" against "1.2.0" ties
	 * on every segment, so false.
	 */
	private static boolean isNewerVersion(String remote, String local){
		if(remote == null || "".equals(remote) ){
			return false;
		}
		try {
			String[] local_arr = local.split("\\.");
			String[] remote_arr = remote.split("\\.");
			int versionSize = (local_arr.length > remote_arr.length ? local_arr.length : remote_arr.length );
			for( int i = 0; i < versionSize; i++){
				int local_i = (i >= local_arr.length? 0 : Integer.parseInt(local_arr[i]));
				int remote_i = (i >= remote_arr.length ? 0 : Integer.parseInt(remote_arr[i]));
				if (remote_i > local_i) {
					return true;
				} else if (remote_i < local_i) {
					return false;
				}
			}
		} catch (Exception e) {
			// a version part that is not a number counts as not newer
		}
		return false;
	}
	
	void openUpdateUrl(String url){
		if( activityRef.get() != null ){
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activityRef.get().startActivity(intent);
		}
	}
	
	final void requestUpdate(){
		if(activityRef.get() == null || updating ){
			return ;
		}
		if(TextUtils.isEmpty(BeldelinConf.getConf().getUpdateConf().getRequestUrl())){
			notifyResult(1, "request url is empty.");
			return ;
		}
		// After three checks, this path works without a network; if nothing was cached, the empty
		// string fails to parse and is reported as code 2.
		if (checkCount >= 3) {
			try {
				SharedPreferences sp = activityRef.get().getSharedPreferences(TAG, Activity.MODE_PRIVATE);
				String resp = sp.getString("resp", "");
				parseResponse(resp);
			} catch (JSONException e) {
				BeldelinUtil.logd(TAG, ":JSONException:" + e.getMessage());
				notifyResult(2, ":JSONException:" + e.getMessage());
			}
		} else {
			checkCount++;
			if (executor == null) {
				executor = Executors.newCachedThreadPool();
			}
			executor.execute(new UpdateCheckTask(this) );
		}
	}
	final void startAutoUpdate(Activity activity){
		String autoUpdate = BeldelinConf.getConfValue("autoUpdate") ;
		// "null", "false" or an empty value turns auto update off; "true" means this app's own
		// package; any other value is used as the package name.
		if("null".equals(autoUpdate) || "false".equals(autoUpdate) ||  TextUtils.isEmpty(autoUpdate) ){
			return ;
		} else if("true".equals(autoUpdate)){
			autoUpdate = activity.getPackageName();
		}
		BeldelinUtil.logd(TAG,"autoUpdate:"+autoUpdate);
		updatePackage = autoUpdate;
		checkCount = 0;
		updating = false;
		lang = BeldelinLang.getInstance();
		activityRef = new WeakReference<Activity>(activity);
		currentVersion = BeldelinUtil.getApplicationVersion(activity);
		// Auto checks run without a listener, so notifyResult has no callback to deliver to.
		callback =null;
		requestUpdate();
	}
	final void checkForUpdate(Activity activity, Callback updateCallback) {
		callback = updateCallback;
		lang = BeldelinLang.getInstance();
		activityRef = new WeakReference<Activity>(activity);
		// If startAutoUpdate never stored a package, checkForUpdate reports that no update is
		// needed and makes no request.
		if(TextUtils.isEmpty(updatePackage)){
			notifyResult(0, "Don't need update.");
			return;
		}
		if( !updating ){
			BeldelinToastUtil.showProgressDialog(activity, "", lang.loading() );
		}
		requestUpdate();
	}
}
