/*
 * Turns Downloader messages into UI on the given looper. A negative code shows the failure toast,
 * closes the progress dialog kept for that URL and reports -1 to the listener. Code 1 refreshes
 * the progress, and code 2 refreshes it and then starts the install.
 */
package com.beldelin.platform.android.common.download;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

final class ProgressHandler extends Handler {
	final BeldelinDownloadManager manager;
	ProgressHandler(BeldelinDownloadManager manager, Looper looper) {
		super(looper);
		this.manager = manager;
	}
	@Override
	public final void handleMessage(Message msg) {
		DownloadInfo info = (DownloadInfo) msg.obj;
		if (msg.what < 0) {
			Toast.makeText(manager.context, BeldelinDownloadManager.failedLabel, Toast.LENGTH_SHORT).show();
			ProgressDialog dialog = manager.progressDialogs.remove(info.getDownloadUrl());
			if (dialog != null) {
				dialog.dismiss();
			}
			if (manager.listener != null) {
				manager.listener.onChangeStat(-1, "failed");
			}
			return;
		}
		manager.showProgress(info);
		if (msg.what == 2) {
			manager.installApk(info.getDownloadUrl());
		}
	}
}
