/*
 * Base for the Robolectric tests. Each test gets a fresh Activity, and the first test in the JVM
 * starts PlatformServer on port 8765 over FOLDER. The server is kept in a static field and
 * destroyed by a shutdown hook.
 */
package com.beldelin.platform.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import java.io.File;
import java.util.Scanner;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public abstract class Stand {
	public static final File FOLDER = new File("target/stand-in");
	static Process server;
	public Activity activity;

	@Before
	public void start() throws Exception {
		activity = Robolectric.setupActivity(Activity.class);
		if (server == null) {
			server = new ProcessBuilder("java", "stubs/PlatformServer.java", "8765", FOLDER.getPath()).start();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					server.destroy();
				}
			});
			// Blocks until main prints its line, which it does only after the server has started.
			new Scanner(server.getInputStream()).nextLine(); // it listens
		}
	}

	public static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// The pause lets worker threads move on between looper runs; the tests' wait loops count
		// these rounds.
		Thread.sleep(20);
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static void click(int button) throws InterruptedException {
		dialog().getButton(button).performClick();
		idle();
	}
}
