/*
 * The uploaded flag switches run between its two phases.
 */
package com.beldelin.platform.android.common;

import com.beldelin.platform.android.BeldelinToastUtil;

/* uploads, then runs again on the UI thread with the result */
final class UploadThread extends Thread {
	final UploadImgControl control;
	final String path;
	private String result;
	private boolean uploaded;
	UploadThread(UploadImgControl control, String path) {
		this.control = control;
		this.path = path;
	}
	@Override
	public final void run() {
		// First run, on the started thread: the upload runs off the UI thread, and this same
		// object is then posted to the UI thread.
		if (!uploaded) {
			result = control.uploadFile(path);
			uploaded = true;
			control.activity.runOnUiThread(this);
			return;
		}
		// Second run, on the UI thread: closes the progress dialog, passes on the result and
		// finishes the host activity.
		BeldelinToastUtil.hideProgressDialog();
		control.onSucess(result);
		control.activity.finish();
	}
}
