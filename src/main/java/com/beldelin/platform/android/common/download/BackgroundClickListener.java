/*
 * Click handler that only clears the manager's showDialog flag; it does not stop or change the
 * download.
 */
package com.beldelin.platform.android.common.download;

import android.content.DialogInterface;

final class BackgroundClickListener implements DialogInterface.OnClickListener {
	final BeldelinDownloadManager manager;
	BackgroundClickListener(BeldelinDownloadManager manager, DownloadInfo info) {
		this.manager = manager;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		manager.showDialog = false;
	}
}
