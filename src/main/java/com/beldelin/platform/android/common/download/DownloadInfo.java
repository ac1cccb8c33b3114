/*
 * Plain record of one package download, with the same fields as a table row. Sizes are byte
 * counts, and Downloader raises completeSize as bytes arrive.
 */
package com.beldelin.platform.android.common.download;

final class DownloadInfo {
	String downloadUrl;
	String appName;
	String packageName;
	long totalSize;
	long completeSize;
	int isSend;
	String userId;

	String getDownloadUrl() {
		return downloadUrl;
	}
	String getAppName() {
		return appName;
	}
	long getTotalSize() {
		return totalSize;
	}
	long getCompleteSize() {
		return completeSize;
	}
	int getIsSend() {
		return isSend;
	}
	void setIsSend(int isSend) {
		this.isSend = isSend;
	}
	String getUserId() {
		return userId;
	}
}
