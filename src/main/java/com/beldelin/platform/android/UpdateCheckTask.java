/*
 * Sends a GET to the configured update URL with the updater's package as the "package" parameter,
 * and hands the response text to the updater to parse.
 */
package com.beldelin.platform.android;

import android.os.Bundle;

import java.io.IOException;

import org.json.JSONException;

final class UpdateCheckTask implements Runnable {
	final BeldelinUpdater updater;
	UpdateCheckTask(BeldelinUpdater updater) {
		this.updater = updater;
	}
	@Override
	public final void run() {
		Bundle params = new Bundle();
		params.putString("package", updater.updatePackage);
		try {
			updater.parseResponse(Beldelin.request(BeldelinConf.getConf().getUpdateConf().getRequestUrl(), params, "GET"));
		} catch (IOException e) {
			BeldelinUtil.logd(BeldelinUpdater.TAG, "IOException:" + e.getMessage());
			updater.requestUpdate();
		} catch (JSONException e) {
			updater.notifyResult(2, "JSONException:" + e.getMessage());
		}
	}
}
