/*
 * Click handler that keeps every argument of a download request so the click can replay it
 * unchanged through startDownload. It holds the Context for as long as the dialog keeps the
 * listener.
 */
package com.beldelin.platform.android.common.download;

import android.content.Context;
import android.content.DialogInterface;

final class ContinueClickListener implements DialogInterface.OnClickListener {
	final BeldelinDownloadManager manager;
	final Context ctx;
	final String name;
	final String desc;
	final String packageName;
	final String apkSize;
	final String url;
	ContinueClickListener(BeldelinDownloadManager manager, Context ctx, String name, String desc, String packageName, String apkSize, String url) {
		this.manager = manager;
		this.ctx = ctx;
		this.name = name;
		this.desc = desc;
		this.packageName = packageName;
		this.apkSize = apkSize;
		this.url = url;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		manager.startDownload(ctx, name, desc, packageName, apkSize, url);
	}
}
