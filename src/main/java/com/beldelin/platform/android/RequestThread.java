/*
 * Runs one Beldelin.request on its own thread and passes the body or the failure to the listener
 * on that same thread, not on the UI thread.
 */
package com.beldelin.platform.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

final class RequestThread extends Thread {
	final String url;
	final Bundle params;
	final String method;
	final Beldelin.RequestListener listener;
	RequestThread(String url, Bundle params, String method, Beldelin.RequestListener listener) {
		this.url = url;
		this.params = params;
		this.method = method;
		this.listener = listener;
	}
	@Override
	public final void run() {
		try {
			listener.onComplete(Beldelin.request(url, params, method));
		} catch (FileNotFoundException e) {
			listener.onFileNotFoundException(e);
		} catch (MalformedURLException e) {
			listener.onMalformedURLException(e);
		} catch (IOException e) {
			listener.onIOException(e);
		}
	}
}
