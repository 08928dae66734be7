/*
 * Starts MainActivity against the forum server and checks the screens around the lists: the browse
 * tree and its frames, topic taps, the long-press menu, refresh, the sign-in, new-topic and
 * new-conversation forms, search, and the bars that hide on scroll. Robolectric builds the forms
 * from the intents the app started, and submit fills and sends them; their result is handed back
 * with receiveResult so the list reloads.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.naa.songs.icon.group.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumFormActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import app.core.constants.ForumEnums.DisplayMode;
import app.core.data.forum.TopicData;
import app.core.support.AsyncTaskBase.TaskStatus;

/** The screens that host the forum lists, and those that the lists start. */
public class ForumScreensTest extends ForumTestBase {
	/**
	 * The active module's base address; the expected web page addresses are built on it.
	 */
	public String site() {
		return app.forumManager.module.url;
	}

	/** Fills the form that the intent starts and submits it: the result code it finished with, or -1 if it stays. */
	public static int submit(Class<? extends ForumFormActivity> type, Intent intent, String... values) throws Exception {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ForumFormActivity form = Robolectric.buildActivity(type, intent).setup().get();
		// values must hold three strings, one per field; an unused field gets "".
		form.firstField.setText(values[0]);
		form.secondField.setText(values[1]);
		form.bodyField.setText(values[2]);
		int toasts = ShadowToast.shownToastCount();
		form.findViewById(R.id.submit).performClick();
		waitFor(() -> form.isFinishing() || ShadowToast.shownToastCount() > toasts);
		// Example: a refused sign-in shows a toast and stays, giving -1, while an accepted one
		// finishes with result code 1.
		return form.isFinishing() ? shadowOf(form).getResultCode() : -1;
	}

	@Test
	public void browseTreeOpensCategoriesAndParentsAsLevelsAndAForumAsItsTopics() throws Exception {
		MainActivity activity = start();
		browse(activity, "Music");
		ForumBrowseFragment music = child(shown(activity), "ForumBrowseFragment");
		waitFor(() -> music.listView.getAdapter() != null);
		assertEquals("Songs", music.forums.get(0).name);
		assertEquals("Icons", music.forums.get(1).name);

		browse(activity, "Icons");
		ForumBrowseFragment icons = child(shown(activity), "ForumBrowseFragment");
		// The forum with id "3" has children of its own, so it opened another level rather than
		// its topics.
		assertEquals("3", icons.forumId);
		ForumTopicFragment covers = browse(activity, "Cover art");
		assertEquals("Cover art for the theme", covers.adapter.getItem(0).title);
		View root = shown(activity).getView();
		assertEquals(View.GONE, root.findViewById(R.id.forum_browse_root_frame).getVisibility());

		activity.onBackPressed();
		// Back pops the topic entry; the browse entry is newest again, and the same fragment
		// instance shows.
		assertEquals(View.VISIBLE, root.findViewById(R.id.forum_browse_root_frame).getVisibility());
		assertEquals(icons, child(shown(activity), "ForumBrowseFragment"));
	}

	@Test
	public void topicTapOpensItsWebPage() throws Exception {
		MainActivity activity = start();
		ForumTopicFragment songs = browse(activity, "Music", "Songs");
		// List positions run one ahead of adapter rows here: position 1 is the announcement at row
		// 0, whose page sits under announcements/, and position 4 is the regular topic at row 3.
		songs.listView.performItemClick(null, 1, 0);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(site() + "announcements/100", page.getDataString());
		songs.listView.performItemClick(null, 4, 0);
		assertEquals(site() + "forums/2/topics/131", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void longPressSubscribesAndSharesThePressedTopic() throws Exception {
		storeCredentials();
		MainActivity activity = start();
		ForumTopicFragment songs = browse(activity, "Music", "Songs");
		// Child 3 is the sticky row, the one whose title pickContextItem expects.
		pickContextItem(songs, 3, "Subscribe");
		// The row shows its subscribe icon; the test then waits for the request to finish before
		// it asks the server.
		assertEquals(View.VISIBLE, songs.listView.getChildAt(3).findViewById(R.id.subscribe_icon).getVisibility());
		waitFor(() -> !songs.loading && songs.getView().findViewById(R.id.progress).getVisibility() == View.GONE);
		List<TopicData> subscribed = app.forumManager.getSubscribedTopics(1, 0, 20);
		assertEquals("102", subscribed.get(2).topicId);

		pickContextItem(songs, 3, "Share");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started intent is a chooser, and the send intent sits in its EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Lyrics requests", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text is the title, a blank line and the topic's web address.
		assertEquals("Lyrics requests\n\n" + site() + "forums/2/topics/102", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	public static void pickContextItem(ForumTopicFragment topics, int position, String title) {
		// getChildAt counts the visible child views, so the list must be at its top for the index
		// to name the wanted row.
		topics.listView.getChildAt(position).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Callers must press the row titled "Lyrics requests", because the menu's title is
		// checked.
		assertEquals("Lyrics requests", shadowOf(menu).getTitle().toString());
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (menu.getListView().getItemAtPosition(i).toString().equals(title)) {
				shadowOf(menu.getListView()).performItemClick(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refreshBySwipeAndByMenuReloadsFromPageZero() throws Exception {
		MainActivity activity = start();
		ForumTopicFragment songs = browse(activity, "Music", "Songs");
		// Loads page 1 first, so the refresh has more than one page to reset.
		loadSecondPage(songs);
		songs.listView.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// A pull starts only at the list's top; the layout then calls the fragment's onRefresh.
		assertFalse(songs.swipeRefresh.canChildScrollUp());
		songs.onRefresh();
		waitForLoad(songs);
		assertEquals(0, songs.page);
		assertEquals(23, songs.adapter.getCount());
		loadSecondPage(songs);

		// A topic posted straight through the API under another account must appear after the menu
		// refresh.
		app.forumManager.api.login("bob", "bob-secret");
		app.forumManager.newTopic(1, "2", "Tour dates", "Next month.");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitForLoad(songs);
		assertEquals(0, songs.page);
		// Row 3 is the first after the three leading rows, where the newest regular topic goes.
		assertEquals("Tour dates", songs.adapter.getItem(3).title);
	}

	@Test
	public void newTopicAsAGuestOpensSignInAndThePostedTopicShowsInTheReloadedList() throws Exception {
		MainActivity activity = start();
		ForumTopicFragment songs = browse(activity, "Music", "Songs");
		// As a guest, the button starts sign-in through the application context, so the intent is
		// read from the application's shadow.
		songs.fab.performClick();
		Intent signIn = shadowOf(app).getNextStartedActivity();
		shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
		assertEquals(signIn.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
		assertEquals(-1, submit(ForumSignInActivity.class, signIn, "alice", "wrong", ""));
		assertEquals(1, submit(ForumSignInActivity.class, signIn, "alice", "alice-secret", ""));
		assertEquals("alice", app.credentialStore.getUserName(songs.forumModule));

		songs.fab.performClick();
		// Once signed in, the button starts the new-topic form for a result from the activity.
		Intent newTopic = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(1, submit(ForumNewTopicActivity.class, newTopic, "My favourite chorus", "", "The one in track 3."));
		// Handing result code 1 back to the activity makes the list reload and show the new topic.
		shadowOf(activity).receiveResult(newTopic, 1, null);
		waitForLoad(songs);
		assertEquals("My favourite chorus", songs.adapter.getItem(3).title);
	}

	@Test
	public void searchSubmitOpensTheSearchScreenWithItsResults() throws Exception {
		MainActivity activity = start();
		ForumTopicFragment songs = browse(activity, "Music", "Songs");
		songs.searchView.setQuery("flat", true);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The started intent, which carries the query and module id, is used to build the search
		// screen.
		ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
		assertEquals("flat", search.getTitle().toString());
		ForumTopicFragment results = (ForumTopicFragment) search.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		waitForLoad(results);
		assertEquals(1, results.adapter.getCount());
		assertEquals("Flat icon pack", results.adapter.getItem(0).title);
	}

	@Test
	public void scrollUpHidesTheBarsAndTheButtonAndScrollDownBringsThemBack() throws Exception {
		MainActivity activity = start();
		ForumTopicFragment songs = browse(activity, "Music", "Songs");
		View topBar = activity.findViewById(R.id.top_bar);
		// Calls the scroll callback directly; idling for a second lets the bar animations finish.
		songs.onUpOrCancelMotionEvent(ScrollState.UP);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(activity.isToolbarVisible());
		// The top bar moves up by its own height, and the bottom bar down by its own.
		assertEquals(-topBar.getHeight(), topBar.getTranslationY(), 0.1);
		assertEquals(app.bottomBar.getHeight(), app.bottomBar.getTranslationY(), 0.1);
		assertTrue(songs.fab.isHidden());

		songs.onUpOrCancelMotionEvent(ScrollState.DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isToolbarVisible());
		assertEquals(0, topBar.getTranslationY(), 0.1);
		assertEquals(0, app.bottomBar.getTranslationY(), 0.1);
		assertFalse(songs.fab.isHidden());
	}

	@Test
	public void conversationTapOpensItsWebPage() throws Exception {
		ForumConversationBoxFragment box = openMessages();
		MainActivity activity = (MainActivity) box.requireActivity();
		// The tap starts an intent whose data is the conversation's web address.
		box.listView.performItemClick(null, 2, 0);
		assertEquals(site() + "conversations/c1", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void sentConversationShowsInTheReloadedList() throws Exception {
		ForumConversationBoxFragment box = openMessages();
		MainActivity activity = (MainActivity) box.requireActivity();
		// With an account loaded, the menu item starts the new-conversation form for a result.
		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(1, submit(ForumNewConversationActivity.class, intent, "bob", "Band practice", "Friday at six?"));
		shadowOf(activity).receiveResult(intent, 1, null);
		// The reload takes the list from two rows to three, with the sent conversation first.
		waitFor(() -> box.adapter.getCount() == 3);
		assertEquals("Band practice", box.adapter.getItem(0).title);
	}

	@Test
	public void newConversationAsAGuestOpensSignIn() throws Exception {
		MainActivity activity = start();
		activity.findViewById(R.id.nav_messages).performClick();
		shown(activity);
		// Without stored credentials, the new-conversation item starts sign-in instead of the
		// form.
		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	public void signalServer(String signal) throws Exception {
		// Runs the system kill command on the server's process id: -STOP freezes the process so
		// requests hang, and -CONT lets it continue.
		new ProcessBuilder("kill", signal, String.valueOf(server.pid())).start().waitFor();
	}

	@Test
	public void listLeftForAChildForumWhileItsFirstPageLoadsShowsItOnReturn() throws Exception {
		storeCredentials();
		MainActivity activity = start();
		ForumBrowseFragment top = child(shown(activity), "ForumBrowseFragment");
		// Waiting for the top level means the tree and the account are loaded before the server is
		// frozen.
		waitFor(() -> top.listView.getAdapter() != null);
		signalServer("-STOP");
		activity.showMode(DisplayMode.Subscribed);
		ForumTopicFragment subscribed = child(shown(activity), "ForumTopicFragment");
		// Kept because this first-page task is still waiting on the frozen server.
		ForumTopicFragment.TopicLoadTask firstPage = subscribed.loadTask;
		// Opening forum "2" replaces the subscribed list while its page is still loading, and the
		// page finishes while the list is off screen.
		subscribed.openChildForum(subscribed.moduleId, "2", "-1");
		shown(activity);
		signalServer("-CONT");
		waitFor(() -> firstPage.getStatus() == TaskStatus.FINISHED);

		activity.onBackPressed();
		// Back recreates the list's view, and the rows that arrived while it was away are shown.
		waitFor(() -> subscribed.adapter != null);
		assertEquals(3, subscribed.adapter.getCount());
		assertEquals(View.VISIBLE, subscribed.listView.getVisibility());
	}
}
