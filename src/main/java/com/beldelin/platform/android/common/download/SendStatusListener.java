package com.beldelin.platform.android.common.download;

import com.beldelin.platform.android.Beldelin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Records the outcome of an install report in the DownloadInfo and saves it: 1 on success, -1 for
 * an I/O error, -2 for file not found, -3 for a malformed URL. Failure codes stay at 0 or below,
 * so setupComplete sends the report again later.
 */
final class SendStatusListener implements Beldelin.RequestListener{
	final DownloadInfo info;
	final DownloadDBHelper dbHelper;
	SendStatusListener(DownloadInfo info, DownloadDBHelper dbHelper){
		this.info = info;
		this.dbHelper = dbHelper;
	}
	@Override
	public final void onComplete(String response) {
		info.setIsSend(1);
		dbHelper.saveInfo(info);
	}

	@Override
	public final void onFileNotFoundException(FileNotFoundException e) {
		info.setIsSend(-2);
		dbHelper.saveInfo(info);
		
	}

	@Override
	public final void onIOException(IOException e) {
		info.setIsSend(-1);
		dbHelper.saveInfo(info);
	}

	@Override
	public final void onMalformedURLException(MalformedURLException e) {
		info.setIsSend(-3);
		dbHelper.saveInfo(info);
	}
	
}
