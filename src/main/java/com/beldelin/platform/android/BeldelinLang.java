/*
 * Picks one of three fixed word lists from the configured location on every getInstance call, and
 * serves its entries by position.
 */
package com.beldelin.platform.android;

public final class BeldelinLang {
	private static final BeldelinLang INSTANCE = new BeldelinLang();
	private static final String[] EN = {"Loading...", "New version", "Update", "Later"};
	private static final String[] TW = {"載入中...", "發現新版本", "更新", "稍後"};
	private static final String[] CN = {"加载中...", "发现新版本", "更新", "稍后"};
	private String[] words = EN;

	public static BeldelinLang getInstance() {
		String location = Beldelin.getLocation();
		// Exactly "tw" gives TW, and any location starting with "cn" (such as "cn_x") gives CN.
		// Anything else, including "" or "TW", gives EN. All three lists must keep the same
		// four-entry order.
		INSTANCE.words = "tw".equals(location) ? TW : location.startsWith("cn") ? CN : EN;
		return INSTANCE;
	}

	public String loading() {
		return words[0];
	}

	public String updateTitle() {
		return words[1];
	}

	public String update() {
		return words[2];
	}

	public String later() {
		return words[3];
	}
}
