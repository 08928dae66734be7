/*
 * Two app-wide slots, null until set, that one screen writes and another reads.
 */
package com.wellaren.context;

import app.core.data.forum.Conversation;
import app.core.data.forum.ForumItem;

/** What the user picked last, for the screen that opens it. */
public class ForumSession {
	public Conversation selectedConversation;
	public ForumItem selectedItem;
}
