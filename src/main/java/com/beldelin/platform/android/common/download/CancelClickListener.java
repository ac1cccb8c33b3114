/*
 * Click handler that reports state -2 with "cancel" to the manager's listener, if one is set, and
 * changes nothing else.
 */
package com.beldelin.platform.android.common.download;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	final BeldelinDownloadManager manager;
	CancelClickListener(BeldelinDownloadManager manager) {
		this.manager = manager;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (manager.listener != null) {
			manager.listener.onChangeStat(-2, "cancel");
		}
	}
}
