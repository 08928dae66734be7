/*
 * Drives the topic and conversation lists inside a started MainActivity against the forum server,
 * checking row order, paging, guest refusals and how a failed page is handled. Several tests stop
 * the server process partway through and, where needed, start it again.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.naa.songs.icon.group.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.core.constants.ForumEnums.DisplayMode;
import app.core.data.forum.ForumItem.ItemType;
import app.core.support.AsyncTaskBase.TaskStatus;

/** The lists that ForumTopicFragment and ForumConversationBoxFragment load from the forum server. */
public class ForumListsTest extends ForumTestBase {
	@Test
	public void browsePageListsAnnouncementsAndStickiesFirstAndStopsPagingOnAShortPage() throws Exception {
		ForumTopicFragment topics = browse(start(), "Music", "Songs");
		// The first page holds 23 rows, with the announcement first and a sticky at row 2, before
		// the regular topics that start at row 3.
		assertEquals(23, topics.adapter.getCount());
		assertEquals("Welcome to Songs", topics.adapter.getItem(0).title);
		assertTrue(topics.adapter.getItem(0).isAnnouncement);
		assertEquals("Song of the week", topics.adapter.getItem(1).title);
		assertEquals("Lyrics requests", topics.adapter.getItem(2).title);
		assertTrue(topics.adapter.getItem(2).isSticky);
		assertEquals("Album track 22", topics.adapter.getItem(3).title);
		// Paging stays on after the first page.
		assertTrue(topics.canLoadMore);

		ListView list = topics.listView;
		// Selecting the last row scrolls to the end, which asks for page 1.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> topics.page == 1);
		waitForLoad(topics);
		// Page 1 adds only two rows; that short page turns paging off and removes the footer.
		assertEquals(25, topics.adapter.getCount());
		assertEquals("Album track 2", topics.adapter.getItem(24).title);
		assertFalse(topics.canLoadMore);
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void subscribedListsForumRowsAboveTopicsAndAForumRowOpensItsForum() throws Exception {
		// Stored credentials let the app sign in, which the subscribed list needs.
		storeCredentials();
		MainActivity activity = start();
		ForumTopicFragment subscribed = showMode(activity, DisplayMode.Subscribed);
		assertEquals(3, subscribed.adapter.getCount());
		assertEquals(ItemType.Forum, subscribed.adapter.getItem(0).type);
		assertEquals("Songs", subscribed.adapter.getItem(0).forumName);
		assertEquals("Introduce yourself", subscribed.adapter.getItem(1).title);
		assertEquals("Flat icon pack", subscribed.adapter.getItem(2).title);

		// Position 1 reaches adapter row 0, the forum row, as the opened forum id "2" shows; its
		// topics open in the topic frame, which becomes visible.
		subscribed.listView.performItemClick(null, 1, 0);
		ForumTopicFragment forum = child(shown(activity), "ForumTopicFragment");
		waitForLoad(forum);
		assertEquals("2", forum.forumId);
		assertEquals("Welcome to Songs", forum.adapter.getItem(0).title);
		assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.forum_topic_root_frame).getVisibility());
	}

	@Test
	public void startedByAsAGuestShowsTheServersMessage() throws Exception {
		ForumTopicFragment started = showMode(start(), DisplayMode.StartedBy);
		// As a guest, the server refuses and its message is shown as a toast; the empty view
		// appears and paging stays off.
		assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, started.emptyView.getVisibility());
		assertFalse(started.canLoadMore);
	}

	@Test
	public void conversationRowsShowTheOtherParticipantsNameAndAvatar() throws Exception {
		ForumConversationBoxFragment box = openMessages();
		assertEquals(2, box.adapter.getCount());
		// getView is called directly to read the rendered row's author, title and avatar.
		View carol = box.adapter.getView(0, null, box.listView);
		assertEquals("carol", ((TextView) carol.findViewById(R.id.conversationauthor)).getText().toString());
		assertEquals("Forum meetup", ((TextView) carol.findViewById(R.id.conversationtitle)).getText().toString());
		View bob = box.adapter.getView(1, null, box.listView);
		assertEquals("bob", ((TextView) bob.findViewById(R.id.conversationauthor)).getText().toString());
		// The avatar's address is checked through the controller's text.
		assertTrue(((com.facebook.drawee.view.SimpleDraweeView) bob.findViewById(R.id.usericon)).getController().toString()
				.contains("http://localhost/avatars/bob.png"));
	}

	@Test
	public void failedLaterPageKeepsTheRowsAndATapOnTheFooterDoesNothing() throws Exception {
		ForumTopicFragment topics = browse(start(), "Music", "Songs");
		// Stopping the server after the first page makes the next page fail.
		server.destroy();
		server.waitFor();
		ListView list = topics.listView;
		// Kept to tell the later page's task from the first one.
		ForumTopicFragment.TopicLoadTask first = topics.loadTask;
		list.setSelection(list.getCount() - 1);
		waitFor(() -> topics.loadTask != first && topics.loadTask.getStatus() == TaskStatus.FINISHED);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, topics.emptyView.getVisibility());
		// A tap on the footer after the failure must leave the fragment usable; the next page
		// loads once the server runs again.
		list.performItemClick(topics.footerView, list.getCount() - 1, 0);

		startServer();
		list.setSelection(0);
		loadSecondPage(topics);
	}

	@Test
	public void conversationRefreshPagesAgainAndAFailedPageKeepsTheRows() throws Exception {
		ForumConversationBoxFragment box = openMessages();
		// Eight new conversations plus the two shown make ten, equal to the page size set next, so
		// the refreshed first page is full and keeps its footer.
		for (int i = 0; i < 8; i++) {
			app.forumManager.newConversation(1, "bob", "Note " + i, "Hello.");
		}
		box.pageSize = 10;
		shadowOf(box.requireActivity()).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> box.adapter.getCount() == 10);
		assertEquals(1, box.listView.getFooterViewsCount());

		server.destroy();
		server.waitFor();
		int toasts = ShadowToast.shownToastCount();
		box.listView.setSelection(box.listView.getCount() - 1);
		// A failed later page shows a toast here, while the rows stay and the empty view stays
		// hidden.
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(View.VISIBLE, box.listView.getVisibility());
		assertEquals(View.GONE, box.emptyView.getVisibility());
		box.listView.performItemClick(box.footerView, box.listView.getCount() - 1, 0);
	}
}
