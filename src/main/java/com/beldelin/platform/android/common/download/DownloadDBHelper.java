/*
 * Stores download progress in a SQLite table with one row per package, shared by all Downloader
 * instances through a single helper. getInfoByPackage reads a row back into a DownloadInfo, and
 * saveInfo writes one. Both are synchronized on the helper, so reads and saves never overlap, and
 * holding the helper's lock pauses a transfer at its next save.
 */
package com.beldelin.platform.android.common.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DownloadDBHelper extends SQLiteOpenHelper {
	private static DownloadDBHelper instance;

	private DownloadDBHelper(Context context) {
		super(context, "beldelin_download.db", null, 1);
	}

	static synchronized DownloadDBHelper getInstance(Context context) {
		if (instance == null) {
			// Keeping the application context means the singleton does not hold on to the Activity
			// that first asked for it.
			instance = new DownloadDBHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters: getInfoByPackage reads SELECT * by position, from package at 0 to
		// user at 6.
		db.execSQL("CREATE TABLE download (package TEXT PRIMARY KEY, url TEXT, name TEXT, total INTEGER, done INTEGER, sent INTEGER, user TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	synchronized DownloadInfo getInfoByPackage(String packageName) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM download WHERE package = ?", new String[] {packageName});
		DownloadInfo info = null;
		// When the package has no row, the result is null.
		if (cursor.moveToFirst()) {
			info = new DownloadInfo();
			info.packageName = packageName;
			info.downloadUrl = cursor.getString(1);
			info.appName = cursor.getString(2);
			info.totalSize = cursor.getLong(3);
			info.completeSize = cursor.getLong(4);
			info.isSend = cursor.getInt(5);
			info.userId = cursor.getString(6);
		}
		cursor.close();
		return info;
	}

	synchronized void saveInfo(DownloadInfo info) {
		ContentValues values = new ContentValues();
		values.put("package", info.packageName);
		values.put("url", info.downloadUrl);
		values.put("name", info.appName);
		values.put("total", info.totalSize);
		values.put("done", info.completeSize);
		values.put("sent", info.isSend);
		values.put("user", info.userId);
		// Because package is the primary key, CONFLICT_REPLACE makes the latest save win: url,
		// sizes, sent flag and user are overwritten together.
		getWritableDatabase().insertWithOnConflict("download", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
