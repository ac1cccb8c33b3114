/*
 * Downloads one APK into the app's external files folder on its own thread, resuming from progress
 * stored per package. download() either reports the file as complete or starts run(). run() sends
 * progress (1), completion (2) or failure (-1) messages to the handler, each carrying the one
 * shared DownloadInfo, and saves that object as it goes. running and stopped are volatile so that
 * the UI thread and the transfer thread see each other's changes.
 */
package com.beldelin.platform.android.common.download;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

final class Downloader implements Runnable {
	final Context context;
	final Handler handler;
	final DownloadDBHelper dbHelper;
	final DownloadInfo info;
	volatile boolean running;
	volatile boolean stopped;

	Downloader(Context ctx, String name, String desc, String packageName, String apkSize, String url, String userId, Handler handler) {
		this.context = ctx;
		this.handler = handler;
		this.dbHelper = DownloadDBHelper.getInstance(ctx);
		DownloadInfo saved = dbHelper.getInfoByPackage(packageName);
		// Saved progress is reused only when it was recorded for the same URL; otherwise the sizes
		// start at zero.
		if (saved == null || !url.equals(saved.downloadUrl)) {
			saved = new DownloadInfo();
			saved.downloadUrl = url;
			saved.packageName = packageName;
		}
		saved.appName = name;
		saved.userId = userId;
		this.info = saved;
	}

	File getFile() {
		return new File(context.getExternalFilesDir(null), info.packageName + ".apk");
	}

	int download() {
		// Returns 2 without any request when the record says complete and the file on disk has
		// exactly that length. A deleted or truncated file is therefore fetched again.
		if (info.totalSize > 0 && info.completeSize >= info.totalSize && getFile().length() == info.totalSize) {
			return 2;
		}
		if (!running) {
			running = true;
			stopped = false;
			new Thread(this).start();
		}
		// This is also returned when a transfer is already running and nothing new was started.
		return 1;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(info.downloadUrl).openConnection();
			// Resumes from the smaller of the recorded count and the file length. For example,
			// 400000 recorded with a 393216-byte file asks for "bytes=393216-", and a 206 answer
			// carrying 655360 bytes makes the total 1048576.
			long from = Math.min(info.completeSize, getFile().length());
			if (from > 0) {
				conn.setRequestProperty("Range", "bytes=" + from + "-");
			}
			InputStream in = conn.getInputStream();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				// A server that ignores the range sends the whole file with a status other than
				// 206, so writing restarts at byte 0.
				from = 0;
			}
			info.completeSize = from;
			info.totalSize = from + conn.getContentLength();
			try (RandomAccessFile out = new RandomAccessFile(getFile(), "rw")) {
				out.setLength(from);
				out.seek(from);
				byte[] buffer = new byte[8192];
				int len;
				long savedAt = 0;
				while (!stopped && (len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					info.completeSize += len;
					// Progress is sent and saved at most every 500 ms. savedAt starts at 0, so the
					// first chunk always triggers both.
					if (System.currentTimeMillis() - savedAt > 500) {
						savedAt = System.currentTimeMillis();
						handler.obtainMessage(1, info).sendToTarget();
						dbHelper.saveInfo(info);
					}
				}
			}
			in.close();
			dbHelper.saveInfo(info);
			// A stopped transfer keeps its partial count saved and sends no message.
			if (info.completeSize >= info.totalSize) {
				handler.obtainMessage(2, info).sendToTarget();
			}
		} catch (IOException e) {
			handler.obtainMessage(-1, info).sendToTarget();
		} finally {
			running = false;
		}
	}
}
