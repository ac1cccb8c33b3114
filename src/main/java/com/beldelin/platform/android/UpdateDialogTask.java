/*
 * Shows the update prompt and handles its buttons, with this one object acting as the dialog task
 * and as the listener for both buttons. run builds the dialog from the updater's language words
 * and the release notice. A forced update gets a dialog that cannot be cancelled and has no Later
 * button. Only the positive button starts an update: type 1 downloads the package through the
 * download manager, and any other type opens the release URL.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.content.DialogInterface;

import com.beldelin.platform.android.common.download.BeldelinDownloadManager;
import com.beldelin.platform.widget.BeldelinDialog;

final class UpdateDialogTask implements Runnable, DialogInterface.OnClickListener {
	final BeldelinUpdater updater;
	final String notice;
	final boolean force;
	final int type;
	final String version;
	final String url;
	UpdateDialogTask(BeldelinUpdater updater, String notice, boolean force, int type, String version, String url) {
		this.updater = updater;
		this.notice = notice;
		this.force = force;
		this.type = type;
		this.version = version;
		this.url = url;
	}
	@Override
	public final void run() {
		Activity activity = updater.activityRef.get();
		// When no activity is left, nothing is shown and no result is reported.
		if (activity == null) {
			return;
		}
		BeldelinDialog dialog = new BeldelinDialog(activity);
		dialog.setTitle(updater.lang.updateTitle());
		dialog.setMessage(notice);
		dialog.setCancelable(!force);
		dialog.setPositiveButton(updater.lang.update(), this);
		if (!force) {
			dialog.setNegativeButton(updater.lang.later(), this);
		}
		dialog.show();
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Activity activity = updater.activityRef.get();
		// Any button other than the positive one, that is Later, reports code 0.
		if (which != DialogInterface.BUTTON_POSITIVE) {
			updater.notifyResult(0, "Update later");
		} else if (type == 1 && activity != null) {
			String label = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
			BeldelinDownloadManager.getInstance().start(activity, label, notice, updater.updatePackage, version, url);
		} else {
			updater.openUpdateUrl(url);
		}
	}
}
