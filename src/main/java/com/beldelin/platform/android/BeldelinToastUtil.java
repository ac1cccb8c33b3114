/*
 * Keeps at most one progress dialog open: showing a new one dismisses the last, and hiding clears
 * the reference, so repeated hides do nothing.
 */
package com.beldelin.platform.android;

import android.app.ProgressDialog;
import android.content.Context;

public final class BeldelinToastUtil {
	private static ProgressDialog dialog;

	public static void showProgressDialog(Context context, String title, String message) {
		hideProgressDialog();
		dialog = ProgressDialog.show(context, title, message);
	}

	public static void hideProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
