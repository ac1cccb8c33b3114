/*
 * Robolectric tests of the update prompt, the update-check callback and image upload, run against
 * the PlatformServer that Stand starts. release writes the server's releases.properties, keyed by
 * the package the check sends. The helpers then idle the main looper, for up to 500 rounds, until
 * the expected dialog, callback or finished activity appears.
 */
package com.beldelin.platform.android;

import static android.app.AlertDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import com.beldelin.platform.android.common.*;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

public class SdkTest extends Stand {
	static final File PICKED = new File("target/picked.png");
	static final Uri IMAGE = Uri.parse("content://gallery/7");
	final List<String> results = new ArrayList<String>();

	void release(String version, boolean force, int type) throws Exception {
		// Every key gets this prefix and starts on a new line. release("1.0.1", false, 0) gives
		// the url u:1.0.1 and the notice N1.0.1.
		String p = "\ncom.beldelin.platform.android.";
		Files.write(new File(FOLDER, "releases.properties").toPath(), (p + "version=" + version + p + "force=" + force + p + "type=" + type
				+ p + "url=u:" + version + p + "notice=N" + version).getBytes());
	}

	void update(String version, boolean force, int type) throws Exception {
		release(version, force, type);
		int shown = ShadowDialog.getShownDialogs().size();
		Beldelin.init(activity);
		// Waits for one more dialog than there was before init. Each idle sleeps 20 ms, so the
		// wait lasts about ten seconds at most.
		for (int i = 0; i < 500 && ShadowDialog.getShownDialogs().size() == shown; i++) {
			idle();
		}
		assertEquals("N" + version, shadowOf(dialog()).getMessage().toString());
		assertEquals(!force, shadowOf(dialog()).isCancelable());
		// 8 is View.GONE and 0 is View.VISIBLE, so a forced prompt has no Later button.
		assertEquals(force ? 8 : 0, dialog().getButton(BUTTON_NEGATIVE).getVisibility());
		click(BUTTON_POSITIVE);
	}

	@Test
	public void initShowsUpdateDialog() throws Exception {
		update("1.0.1", false, 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		// A type 0 release opens its URL with ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW + "u:1.0.1", view.getAction() + view.getDataString());
		update("2.0", true, 1);
		assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("2.0"));
	}

	String check(int answers) throws Exception {
		results.clear();
		BeldelinUpdater.getInstance().startAutoUpdate(activity);
		Beldelin.checkForUpdate(activity, new BeldelinUpdater.Callback() {
			public void onComplete(int ret, String retMsg) {
				results.add(ret + retMsg);
			}
		});
		// Some cases give two callbacks, but only the first is compared.
		for (int i = 0; i < 500 && results.size() < answers; i++) {
			idle();
		}
		return results.get(0);
	}

	@Test
	public void checkForUpdateCallsBack() throws Exception {
		BeldelinConf.load(activity);
		release("0.9", false, 0);
		// Release 0.9 ends with code 0, and the check first shows a progress dialog.
		assertEquals("0Don't need update", check(2));
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		BeldelinConf.json.put("autoUpdate", "other");
		// The server has no release for "other", and the callback gets code 2 with the server's
		// message.
		assertEquals("2no release for package other", check(2));
		// server down
		BeldelinConf.json.put("update", new JSONObject("{requestUrl:'http://127.0.0.1:9'}"));
		assertEquals("0Don't need update", check(2));
		activity.getSharedPreferences("BeldelinUpdater", 0).edit().clear().commit();
		// With the updater's preferences cleared, the same failed request gives code 2.
		assertEquals('2', check(2).charAt(0));
		BeldelinConf.json.put("update", new JSONObject());
		assertEquals("1request url is empty.", check(1));
		BeldelinConf.json.put("autoUpdate", false);
		BeldelinUpdater.getInstance().updatePackage = null;
		assertEquals("0Don't need update.", check(1));
	}

	static class Row extends BaseCursor {
		/**
		 * Fake cursor that always has one row, and every column of that row holds the path of
		 * PICKED.
		 */
		public boolean moveToFirst() {
			return true;
		}
		public int getColumnIndex(String column) {
			return 0;
		}
		public String getString(int column) {
			return PICKED.getPath();
		}
		public void close() {
		}
	}

	void upload(String url, int permission, int pick, Row row) throws Exception {
		BeldelinActivity.start(activity, new UploadImgControl(url) {
			public void onSucess(String response) {
				results.add(response);
			}
		});
		Activity host = Robolectric.buildActivity(BeldelinActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. Only a grant goes on to the image
		// picker.
		host.onRequestPermissionsResult(shadowOf(host).getLastRequestedPermission().requestCode, null, new int[] {permission});
		if (permission == 0) {
			Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, intent.getAction());
			shadowOf(host.getContentResolver()).setCursor(IMAGE, row);
			// Answers the pick with result code pick and the IMAGE URI, which the shadow resolver
			// maps to row.
			shadowOf(host).receiveResult(intent, pick, new Intent().setData(IMAGE));
		}
		for (int i = 0; i < 500 && !host.isFinishing(); i++) {
			idle();
		}
		assertTrue(host.isFinishing());
	}

	@Test
	public void uploadsPickedImage() throws Exception {
		byte[] bytes = new byte[5000];
		new Random().nextBytes(bytes);
		Files.write(PICKED.toPath(), bytes);
		upload("http://127.0.0.1:8765/upload", 0, Activity.RESULT_OK, new Row());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The server saves the upload in FOLDER under its file name and answers with its URL and
		// size, 5000 bytes here.
		assertTrue(results.get(0).endsWith("/files/picked.png\",\"size\":5000}}"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(FOLDER, "picked.png").toPath()));
	}

	@Test
	public void uploadRefusedOrCancelledFinishes() throws Exception {
		upload("", -1, 0, null);
		upload("", 0, Activity.RESULT_CANCELED, null);
		upload("", 0, Activity.RESULT_OK, null); // no row, or no file path
		upload("", 0, Activity.RESULT_OK, new Row() {
			public String getString(int column) {
				return null;
			}
		});
		// results is never cleared between the uploads, so only the denied permission called
		// onSucess, with retcode -2. Cancelling, a missing row and a null path all finish without
		// a callback.
		assertEquals(Arrays.asList("{retcode:-2,errmsg:\"Need Write External Storage Permission.\"}"), results);
	}
}
