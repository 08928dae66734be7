/*
 * Each test gets its own stub forum server process, started before the test and destroyed after
 * it. The server's first output line is read as its port and saved as forum_url in the default
 * shared preferences, so the app running under Robolectric talks to that server. The helpers start
 * MainActivity, find fragments by tag or in content_frame, step through browse levels or the
 * Messages tab, and block until data has loaded. All waiting goes through waitFor, which keeps
 * idling the main looper so results posted by background tasks get delivered, and gives up after
 * ten seconds.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;


import androidx.fragment.app.Fragment;

import com.naa.songs.icon.group.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.core.constants.ForumEnums.DisplayMode;
import app.core.support.AsyncTaskBase.TaskStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
@SuppressWarnings("unchecked")
public abstract class ForumTestBase {
	public Process server;
	public ApplicationContext app;

	@Before
	public void startServer() throws Exception {
		server = new ProcessBuilder("python3", "stubs/forum_server.py", "--port", "0", "--seed", "stubs/forum.json")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the address is stored before start() builds the activity
		// that reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("forum_url", "http://localhost:" + port + "/")
				.commit();
	}

	@After
	public void stopServer() {
		// Ends this test's server so the next test starts against a fresh process.
		server.destroy();
	}

	public MainActivity start() {
		// setup drives the activity through create, start, resume and visible before it is
		// returned.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Stores alice's credentials, which the app signs in with once it starts. */
	public void storeCredentials() {
		app.credentialStore.save(app.forumManager.module, "alice", "alice-secret");
	}

	/**
	 * The cast is unchecked, so a fragment of another type fails only where the caller assigns it;
	 * a missing tag returns null.
	 */
	public static <T extends Fragment> T child(Fragment parent, String tag) {
		return (T) parent.getChildFragmentManager().findFragmentByTag(tag);
	}

	public static Fragment shown(MainActivity activity) {
		// Idling first commits any pending fragment transactions, so the lookup sees the fragment
		// just shown.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Shows a list mode in MainActivity and waits for its first page. */
	public static ForumTopicFragment showMode(MainActivity activity, DisplayMode mode) throws InterruptedException {
		activity.showMode(mode);
		ForumTopicFragment topics = child(shown(activity), "ForumTopicFragment");
		waitForLoad(topics);
		return topics;
	}

	/** Stores alice's credentials, starts the app and taps Messages before any topic list. */
	public ForumConversationBoxFragment openMessages() throws InterruptedException {
		storeCredentials();
		MainActivity activity = start();
		ForumBrowseFragment top = child(shown(activity), "ForumBrowseFragment");
		// Waits for the first browse level to load, so the Messages tap comes after the app has
		// signed in and listed forums.
		waitFor(() -> top.listView.getAdapter() != null);
		activity.findViewById(R.id.nav_messages).performClick();
		ForumConversationBoxFragment box = (ForumConversationBoxFragment) shown(activity);
		waitFor(() -> box.adapter != null);
		return box;
	}

	/** Opens the browse rows of these names one after the other, from the top level. */
	public static ForumTopicFragment browse(MainActivity activity, String... names) throws InterruptedException {
		for (String name : names) {
			// Looked up again on each pass because every click replaces the shown level.
			ForumBrowseFragment level = child(shown(activity), "ForumBrowseFragment");
			waitFor(() -> level.listView.getAdapter() != null);
			// Names match exactly, and every matching row is clicked; if no row matches, nothing
			// changes and the next name is sought on the same level.
			for (int i = 0; i < level.forums.size(); i++) {
				if (level.forums.get(i).name.equals(name)) {
					level.listView.performItemClick(null, i, 0);
				}
			}
		}
		ForumTopicFragment topics = child(shown(activity), "ForumTopicFragment");
		// Null when the last opened row leads to another browse level rather than a topic list.
		if (topics != null) {
			waitForLoad(topics);
		}
		return topics;
	}

	public static void loadSecondPage(ForumTopicFragment topics) throws InterruptedException {
		// Scrolling to the last row is what asks the fragment for the next page; page 1 is the
		// second page, since the first is page 0.
		topics.listView.setSelection(topics.listView.getCount() - 1);
		waitFor(() -> topics.page == 1);
		waitForLoad(topics);
		assertEquals(25, topics.adapter.getCount());
	}

	public static void waitForLoad(ForumTopicFragment topics) throws InterruptedException {
		// loadTask is null until the first load starts, so the null check has to come first.
		waitFor(() -> topics.loadTask != null && topics.loadTask.getStatus() == TaskStatus.FINISHED);
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Ten-second deadline measured on the wall clock, not the paused looper clock.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The short sleep gives background threads time to finish before the next idle.
			Thread.sleep(10);
		}
	}
}
