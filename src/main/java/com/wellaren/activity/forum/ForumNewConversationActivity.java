/*
 * Supplies the form's hints, button label and submit step for a new conversation: the three
 * fields, recipient, title and message in that order, go with the module id to
 * forumManager.newConversation, whose TopicResult is returned.
 */
package com.wellaren.activity.forum;

import com.naa.songs.icon.group.R;

import app.core.api.ForumService.TopicResult;

/** Starts a conversation with a recipient in module ARG_MODULE_ID. */
public class ForumNewConversationActivity extends ForumFormActivity {
	@Override
	public int[] getHints() {
		return new int[] { R.string.recipient, R.string.title, R.string.message };
	}

	@Override
	public int getButtonText() {
		return R.string.new_conversation;
	}

	@Override
	public TopicResult submit() throws Exception {
		return appContext.forumManager.newConversation(moduleId, text(firstField), text(secondField), text(bodyField));
	}
}
