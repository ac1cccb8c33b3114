/*
 * Base for the logic that runs inside BeldelinActivity. The host sets activity before calling
 * onCreate, and the three callbacks receive what the host receives.
 */
package com.beldelin.platform.android.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class BeldelinActivityControl {
	protected Activity activity;

	public abstract void onCreate(Bundle savedInstanceState);

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
