/*
 * Ends an update check by hiding the shared progress dialog, then passing the code and message to
 * the updater's callback as it stands when run. Nothing is called when no callback is set.
 */
package com.beldelin.platform.android;

final class ResultNotifier implements Runnable {
	final BeldelinUpdater updater;
	final int code;
	final String msg;
	ResultNotifier(BeldelinUpdater updater, int code, String msg) {
		this.updater = updater;
		this.code = code;
		this.msg = msg;
	}
	@Override
	public final void run() {
		BeldelinToastUtil.hideProgressDialog();
		if (updater.callback != null) {
			updater.callback.onComplete(code, msg);
		}
	}
}
