/*
 * A singleton that coordinates APK downloads. It keeps one Downloader and at most one progress
 * dialog per URL, installs finished files through the package installer and reports states to a
 * DownloadListener. Listener states are 0 for start, the value download() returns while loading, 2
 * for finish and 3 when the installer launches. Every Downloader gets the same handler on the main
 * looper. getInstance also swaps the dialog labels by Beldelin.getLocation(). setupComplete
 * reports an install once per DownloadInfo, and SendStatusListener stores the outcome.
 */
package com.beldelin.platform.android.common.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.widget.BeldelinDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BeldelinDownloadManager {
	/**
	 * volatile is needed so the double-checked locking in getInstance never sees a half-built
	 * instance.
	 */
	private static volatile BeldelinDownloadManager instance = null; 
    
    Context context;
	/**
	 * Keyed by download URL, so a later start for the same URL reuses its Downloader instead of
	 * asking again.
	 */
	Map<String,Downloader> downloaders = new HashMap<String, Downloader>();
	Map<String,ProgressDialog> progressDialogs = new HashMap<String, ProgressDialog>();
	boolean showCancel = true;
	private boolean confirmFirst = true;
	boolean showBackground = true;
	/**
	 * Set only by start; when false, dialogs are still built and updated but never shown.
	 */
	boolean showDialog;
	
	Beldelin.DownloadListener listener = null;
    /**
     * Bound to the main looper so its messages run on the UI thread, where dialogs may be touched.
     */
    private Handler handler = new ProgressHandler(this, Looper.getMainLooper() );
    
    /**
     * English defaults; getInstance overwrites them for "tw" and "cn" locations.
     */
    static private String noticeTitle = "Notice";
	static private String readyMessage = "Ready to download";
	static private String cancelLabel = "Cancel";
	static private String continueLabel = "Continue";
	static private String versionLabel = "Version";
	static String downloadingLabel = "Downloading";
	static String fileSizeLabel = "File size";
	static String cancelDownloadLabel = "Cancel download";
	static String backgroundLabel = "Running in the background";
	static String failedLabel = "Download failed";
	
    /*package*/final void startDownload(Context ctx, String name, String desc, String packageName, String apkSize, String url){
		String userId = "";
		// userId stays empty when nobody is logged in; it is stored with the download and later
		// sent in the install report.
		if (Beldelin.isLogin()) {
			userId = Beldelin.getUserId();
		}

		Downloader loader = new Downloader(ctx, name, desc, packageName, apkSize, url, userId, handler);
		downloaders.put(url, loader);
    	int ret = loader.download();
    	
    	if( ret == 2){
    		installApk( url );
    	}else{
    		if( listener != null){
    			listener.onChangeStat(ret, "loading");
    		}
    	}
    }
    /*package*/void showProgress(DownloadInfo info){
    	if( info == null ){
    		return ;
    	}
    	ProgressDialog dialog = progressDialogs.get(info.getDownloadUrl());
    	if( dialog == null ){
    		dialog = new ProgressDialog(context);
    		dialog.setCancelable(false);
    		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		dialog.setTitle(downloadingLabel + " " + info.getAppName());
    		dialog.setProgress(0);
    		int totalKb = (int) (info.getTotalSize() / 1024L);
    		dialog.setMax(totalKb);
    		dialog.setMessage(fileSizeLabel + totalKb + "KB");
    		if(showCancel){
    			dialog.setButton(cancelDownloadLabel, new CancelDownloadClickListener(this, info) );
    		}
    		if(showBackground){
    			dialog.setButton2(backgroundLabel, new BackgroundClickListener(this, info) );
    		}
    		progressDialogs.put(info.getDownloadUrl(), dialog);
    		if(showDialog){
    			dialog.show();
    		}
    	}else{
    		if(showDialog){
    			dialog.show();
    		}
    		dialog.setProgress((int) info.getCompleteSize() / 1024);
    	}
    	// Once complete size reaches total size, the dialog is dismissed and dropped, so a later
    	// call for that URL builds a new one.
    	if( info.getCompleteSize() >= info.getTotalSize() && dialog != null ){
    		dialog.dismiss();
    		progressDialogs.remove(info.getDownloadUrl());
    	}
    }
    /**
     * "finish" is reported even when the URL is unknown or the file is missing; "setuping" is
     * reported only after the installer intent is sent.
     */
    final void installApk(String url) {
    	if( listener != null){
			listener.onChangeStat(2, "finish");
		}
    	if(url == null || !downloaders.containsKey(url) ){
    		return ;
    	}
    	Downloader downloader = downloaders.get(url);
    	File file = downloader.getFile();
    	if( file.exists() ){
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	// NEW_TASK is needed because the stored context may not be an activity.
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
        	context.startActivity(intent);
        	if( listener != null){
    			listener.onChangeStat(3, "setuping");
    		}
    	}
    }
	/**
	 * Labels are reassigned on every call, so a location change takes effect on the next call;
	 * "tw" must match exactly, "cn" is a prefix, and any other location leaves the labels as they
	 * were.
	 */
	public static BeldelinDownloadManager getInstance(){
        if (instance == null){
            synchronized (BeldelinDownloadManager.class){
                if (instance == null){
                	instance = new BeldelinDownloadManager();
                }
            }
        }
        if( "tw".equals(Beldelin.getLocation()) ){
        	noticeTitle = "下載提示";
    		readyMessage = "準備下載";
        	cancelLabel = "取消";
        	continueLabel = "繼續";
        	versionLabel = "軟件版本";
        	downloadingLabel = "正在下載";
        	fileSizeLabel = "軟件大小";
        	cancelDownloadLabel = "取消下載";
        	backgroundLabel = "後台運行";
        	failedLabel = "下載失敗";
        }else if(Beldelin.getLocation().startsWith("cn") ){
        	noticeTitle = "下载提示";
    		readyMessage = "准备下载";
        	cancelLabel = "取消";
        	continueLabel = "继续";
        	versionLabel = "软件版本";
        	downloadingLabel = "正在下载";
        	fileSizeLabel = "软件大小";
        	cancelDownloadLabel = "取消下载";
        	backgroundLabel = "后台运行";
        	failedLabel = "下载失败";
        }
        return instance;
	}
    
    public static void setupComplete(Context context, Uri data){
    	// For a package Uri such as "package:com.x", the scheme-specific part is "com.x".
    	String packageName = data.getSchemeSpecificPart().trim();
    	DownloadDBHelper dbHelper = DownloadDBHelper.getInstance(context);
    	DownloadInfo info = dbHelper.getInfoByPackage(packageName);
    	BeldelinUtil.logd("BeldelinDownloadManager", packageName+"="+info);
    	// Reports only finished downloads whose isSend is 0 or a failure code, so a failed report
    	// is tried again on the next install event.
    	if( info != null && info.getIsSend() <= 0 && info.getCompleteSize() >= info.getTotalSize()){
    		String url = "http://api.platform.example/?act=Convert.install&deviceId="+BeldelinUtil.getDeviceUuid(context)
    				+"&userId="+info.getUserId()+"&packageName="+packageName;
    		Beldelin.asyncRequest(url, null, "GET", new SendStatusListener(info, dbHelper));
    	}
    }
    
    /**
     * Returns this for chaining; call it before start, because start reads confirmFirst,
     * showCancel and the listener.
     */
    public BeldelinDownloadManager init(boolean showCancel, boolean confirmFirst, boolean showBackground, Beldelin.DownloadListener downloadListener){
    	this.showCancel = showCancel;
    	this.confirmFirst = confirmFirst;
    	this.showBackground = showBackground;
    	this.listener = downloadListener;
    	return this;
    }
    
    public void start(Context ctx, String name, String desc, String packageName, String apkSize, String url){
    	this.context = ctx;
    	this.showDialog = true;
    	// The map is cleared without dismissing anything, so later progress builds new dialogs on
    	// the new context.
    	progressDialogs.clear();
    	Downloader loader = downloaders.get(url);
    	if( listener != null){
			listener.onChangeStat(0, "start");
		}
    	// A URL already known resumes without asking for confirmation.
    	if(loader != null){
    		int ret = loader.download();
        	if( ret == 2){
        		installApk(url);
        	}else{
        		if( listener != null){
        			listener.onChangeStat(ret, "loading");
        		}
        	}
    	}else if(confirmFirst){
    		BeldelinDialog dialog = new BeldelinDialog(ctx);
        	dialog.setCancelable(false);
        	dialog.setTitle(noticeTitle);
        	dialog.setMessage(readyMessage+name+"\n" + versionLabel +apkSize);
        	if(showCancel){
        		dialog.setNegativeButton(cancelLabel, new CancelClickListener(this) );
        	}
        	dialog.setPositiveButton(continueLabel, new ContinueClickListener(this, ctx, name, desc, packageName, apkSize,url) );
        	dialog.show();
    	}else{
    		startDownload(ctx, name, desc, packageName, apkSize, url);
    	}
    }

}
