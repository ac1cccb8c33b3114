/*
 * Hosts a BeldelinActivityControl. start parks the control in a static field and launches this
 * activity; onCreate takes the control, gives it the activity, and forwards creation, results and
 * permission answers to it.
 */
package com.beldelin.platform.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class BeldelinActivity extends Activity {
	private static BeldelinActivityControl next;
	private BeldelinActivityControl control;

	public static void start(Context context, BeldelinActivityControl control) {
		// Only the latest control is kept, so a second start before the first activity is created
		// hands that control to both. next is never cleared.
		next = control;
		Intent intent = new Intent(context, BeldelinActivity.class);
		// NEW_TASK lets a context that is not an Activity start this activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		control = next;
		// Set before the control's onCreate so its code can use activity at once.
		control.activity = this;
		control.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		control.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		control.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
