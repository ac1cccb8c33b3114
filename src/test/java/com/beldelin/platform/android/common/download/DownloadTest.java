/*
 * Robolectric tests of BeldelinDownloadManager against PlatformServer: a full download and
 * install, a stopped transfer that resumes, and an install report sent only once. start serves
 * random bytes as name.apk and starts the manager with a listener that records every state.
 * installed waits for the install intent and returns the bytes of the file it points at.
 */
package com.beldelin.platform.android.common.download;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import com.beldelin.platform.android.*;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;

public class DownloadTest extends Stand {
	final List<Integer> states = new ArrayList<Integer>();

	byte[] start(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random().nextBytes(bytes);
		// A size of 0 keeps the file already being served and returns an empty array.
		if (size > 0) {
			Files.write(new File(FOLDER, name + ".apk").toPath(), bytes);
		}
		BeldelinDownloadManager.getInstance().init(true, true, true, new Beldelin.DownloadListener() {
			public void onChangeStat(int stat, String msg) {
				states.add(stat);
			}
		}).start(activity, "Game", "", "com.example." + name, "1.0", "http://127.0.0.1:8765/files/" + name + ".apk");
		return bytes;
	}

	byte[] installed() throws Exception {
		Intent intent = null;
		for (int i = 0; i < 500 && (intent = shadowOf(activity).getNextStartedActivity()) == null; i++) {
			idle();
		}
		assertEquals("application/vnd.android.package-archive", intent.getType());
		return Files.readAllBytes(new File(intent.getData().getPath()).toPath());
	}

	@Test
	public void downloadsAndInstalls() throws Exception {
		byte[] bytes = start("game", 300000);
		assertTrue(shadowOf(dialog()).getMessage().toString().matches("(?s).*Game\n.*1\\.0"));
		click(BUTTON_POSITIVE);
		assertArrayEquals(bytes, installed());
		start("game", 0);
		// Starting the same, already downloaded file again gives the shorter run 0, 2, 3.
		assertEquals(Arrays.asList(0, 1, 2, 3, 0, 2, 3), states);
	}

	@Test
	public void cancelledTransferResumes() throws Exception {
		byte[] bytes = start("big", 1 << 20);
		DownloadDBHelper db = DownloadDBHelper.getInstance(activity);
		synchronized (db) { // the transfer waits at its first save
			click(BUTTON_POSITIVE);
			for (int i = 0; i < 500 && !(dialog() instanceof ProgressDialog); i++) {
				idle();
			}
			// This click, on the progress dialog, has to stop the transfer, since the assert below
			// expects only part of the file to be saved.
			click(BUTTON_POSITIVE);
		}
		for (int i = 0; i < 500 && BeldelinDownloadManager.getInstance().downloaders.get("http://127.0.0.1:8765/files/big.apk").running; i++) {
			idle();
		}
		assertTrue(db.getInfoByPackage("com.example.big").getCompleteSize() < bytes.length);
		byte[] served = bytes.clone();
		// Changing the first served byte makes the check exact: the installed file equals the
		// original only if the resumed request skipped the part already on disk.
		served[0]++;
		Files.write(new File(FOLDER, "big.apk").toPath(), served);
		start("big", 0);
		assertArrayEquals(bytes, installed()); // its first part is not fetched again
	}

	int report(String pkg, int until) throws Exception {
		// Waits up to 100 rounds for isSend to reach until, then returns the value as it stands.
		BeldelinDownloadManager.setupComplete(activity, Uri.parse("package:" + pkg));
		for (int i = 0; i < 100 && DownloadDBHelper.getInstance(activity).getInfoByPackage(pkg).getIsSend() != until; i++) {
			idle();
		}
		return DownloadDBHelper.getInstance(activity).getInfoByPackage(pkg).getIsSend();
	}

	@Test
	public void setupCompleteReportsOnce() throws Exception {
		File log = new File(FOLDER, "installs.log");
		log.delete();
		start("report", 1000);
		click(BUTTON_POSITIVE);
		installed();
		// Plain HTTP now goes through a proxy. Port 9 makes the report fail, and port 8765 sends
		// it to PlatformServer.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		assertEquals(-1, report("com.example.report", -1));
		System.setProperty("http.proxyPort", "8765");
		assertEquals(1, report("com.example.report", 1));
		// Waiting for 0 runs out and returns 1, so a report already sent is not sent again.
		assertEquals(1, report("com.example.report", 0));
		Thread.sleep(300);
		// Exactly one line. The double space is the empty user id, which the server writes between
		// the device id and the package.
		assertEquals(Arrays.asList(BeldelinUtil.getDeviceUuid(activity) + "  com.example.report"), Files.readAllLines(log.toPath()));
	}
}
