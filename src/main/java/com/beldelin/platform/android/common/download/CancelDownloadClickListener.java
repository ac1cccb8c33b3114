/*
 * Click handler that stops the download registered under this URL by setting its stopped flag.
 * Downloader checks the flag before each read, then saves its progress and ends. Nothing happens
 * when no downloader is registered for the URL.
 */
package com.beldelin.platform.android.common.download;

import android.content.DialogInterface;

final class CancelDownloadClickListener implements DialogInterface.OnClickListener {
	final BeldelinDownloadManager manager;
	final DownloadInfo info;
	CancelDownloadClickListener(BeldelinDownloadManager manager, DownloadInfo info) {
		this.manager = manager;
		this.info = info;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Downloader downloader = manager.downloaders.get(info.getDownloadUrl());
		if (downloader != null) {
			downloader.stopped = true;
		}
	}
}
