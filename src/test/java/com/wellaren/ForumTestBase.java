package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;


import com.wellaren.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

/**
 * Starts stubs/forum_server.py on a free port for each test, from stubs/forum.json, and points the
 * forum address setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
	public Process server;
	public ApplicationContext app;

	@Before
	public void startServer() throws Exception {
		server = new ProcessBuilder("python3", "stubs/forum_server.py", "--port", "0", "--seed", "stubs/forum.json")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("forum_url", "http://localhost:" + port + "/")
				.commit();
	}

	@After
	public void stopServer() {
		server.destroy();
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}
}
