package app.core.constants;

public class ForumEnums {
	/**
	 * What a topic list shows. Passed to ForumTopicFragment as the Serializable argument
	 * ARG_DISPLAY_MODE.
	 */
	public enum DisplayMode {
		Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
	}

	public enum ScreenId {
		FeedArticleView
	}
}
