/*
 * AlertDialog with setters that take button text and a listener. A button never given text stays
 * hidden, which is how a forced update prompt has no Later button.
 */
package com.beldelin.platform.widget;

import android.app.AlertDialog;
import android.content.Context;

public class BeldelinDialog extends AlertDialog {
	public BeldelinDialog(Context context) {
		super(context);
	}

	public void setPositiveButton(String text, OnClickListener listener) {
		setButton(BUTTON_POSITIVE, text, listener);
	}

	public void setNegativeButton(String text, OnClickListener listener) {
		setButton(BUTTON_NEGATIVE, text, listener);
	}
}
