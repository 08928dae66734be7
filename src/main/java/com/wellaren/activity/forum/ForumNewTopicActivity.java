/*
 * Supplies the form for a new topic: the title and message fields go to forumManager.newTopic with
 * the module id and the forum id taken from the intent extra ARG_FORUM_ID.
 */
package com.wellaren.activity.forum;

import com.naa.songs.icon.group.R;

import app.core.api.ForumService.TopicResult;

/** Posts a topic to forum ARG_FORUM_ID of module ARG_MODULE_ID. */
public class ForumNewTopicActivity extends ForumFormActivity {
	@Override
	public int[] getHints() {
		// The middle hint is 0, and submit never reads secondField.
		return new int[] { R.string.title, 0, R.string.message };
	}

	@Override
	public int getButtonText() {
		return R.string.new_topic;
	}

	@Override
	public TopicResult submit() throws Exception {
		return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), text(firstField),
				text(bodyField));
	}
}
