package app.core.service;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.naa.songs.icon.group.R;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.api.ForumService.TopicResult;
import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationList;
import app.core.data.forum.ForumData;
import app.core.data.forum.SubForum;
import app.core.data.forum.TopicData;

/**
 * The app's forum module and its calls to the forum site. The site's XML-RPC address is the
 * setting "forum_url", which defaults to the string forum_url_default. Pages are zero-based; a
 * failed call throws.
 */
public class ForumService {
	public static class ListResult<T> {
		public boolean success;
		public String message;
		public T value;
	}

	public final ApplicationContext context;
	public final ForumData module = new ForumData();
	public app.core.api.ForumService api;
	public final Map<Integer, List<TopicData>> subscribedTopics = new HashMap<Integer, List<TopicData>>();
	public List<SubForum> subscribedForums;

	public ForumService(ApplicationContext context) {
		this.context = context;
		module.id = context.getResources().getInteger(R.integer.forum_module_id);
		module.name = context.getString(R.string.app_name);
	}

	/** The API of the address set now; a new address starts a new visit, as a guest. */
	public synchronized app.core.api.ForumService api() throws Exception {
		String url = PreferenceManager.getDefaultSharedPreferences(context).getString("forum_url",
				context.getString(R.string.forum_url_default));
		if (api == null || !url.equals(module.url)) {
			module.url = url;
			api = new app.core.api.ForumService(url);
		}
		return api;
	}

	public ForumData getModule(long moduleId) {
		return module;
	}

	public boolean isSignedIn() {
		return context.moduleManager.activeModuleId == module.id && api != null && api.token.length() > 0;
	}

	/**
	 * Signs in to the active module. Without a user name this is a guest visit: nothing is sent.
	 * True when the server accepts.
	 */
	public boolean signIn(String userName, String password) throws Exception {
		if (TextUtils.isEmpty(userName) || context.moduleManager.activeModuleId != module.id) {
			return false;
		}
		return api().login(userName, password);
	}

	public void loadConfig(long moduleId) throws Exception {
		module.config = api().callStruct("get_config");
		module.forums = app.core.api.ForumService.toForums((Object[]) api().call("get_forums"));
	}

	public void loadAccount(long moduleId) throws Exception {
		module.account = api().callStruct("get_account");
	}

	public SubForum getForum(long moduleId, String forumId) {
		if (module.forums != null) {
			for (SubForum forum : module.forums) {
				if (forum.id.equals(forumId)) {
					return forum;
				}
			}
		}
		return null;
	}

	/** mode "" for the forum's normal topics, "TOP" for its sticky ones, "ANN" for its announcements. */
	public List<TopicData> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
		return api().callTopics("get_topics", forumId, page * pageSize, pageSize, mode);
	}

	/** Kept per page until clearSubscribedTopics. */
	public List<TopicData> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
		if (!subscribedTopics.containsKey(page)) {
			subscribedTopics.put(page, api().callTopics("get_subscribed_topics", page * pageSize, pageSize));
		}
		return new ArrayList<TopicData>(subscribedTopics.get(page));
	}

	public void clearSubscribedTopics(long moduleId) {
		subscribedTopics.clear();
	}

	public void loadSubscribedForums(long moduleId) throws Exception {
		subscribedForums = app.core.api.ForumService.toForums((Object[]) api().call("get_subscribed_forums"));
	}

	public List<SubForum> getSubscribedForums(long moduleId) {
		return subscribedForums;
	}

	public List<TopicData> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId)
			throws Exception {
		return api().callTopics("get_participated_topics", page * pageSize, pageSize, nonNull(userName), nonNull(userId));
	}

	public List<TopicData> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
		return api().callTopics("get_unread_topics", page * pageSize, pageSize);
	}

	/** The latest topics of all forums. */
	public List<TopicData> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
		return api().callTopics("get_latest_topics", page * pageSize, pageSize);
	}

	public List<TopicData> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
		return api().callTopics("search_topics", nonNull(query), page * pageSize, pageSize);
	}

	/** No user given means the signed-in user. */
	public app.core.api.ForumService.ListResult getTopicsStartedBy(long moduleId, String userName, String userId)
			throws Exception {
		return api().callTopicList("get_started_topics", nonNull(userName), nonNull(userId));
	}

	public app.core.api.ForumService.ListResult getTopicsRepliedBy(long moduleId, String userName, String userId)
			throws Exception {
		return api().callTopicList("get_replied_topics", nonNull(userName), nonNull(userId));
	}

	public TopicResult subscribeTopic(long moduleId, String topicId) throws Exception {
		return api().callTopicResult("subscribe_topic", topicId);
	}

	public TopicResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
		return api().callTopicResult("unsubscribe_topic", topicId);
	}

	public TopicResult newTopic(long moduleId, String forumId, String title, String body) throws Exception {
		return api().callTopicResult("new_topic", forumId, title, body);
	}

	public TopicResult newConversation(long moduleId, String recipient, String title, String body) throws Exception {
		return api().callTopicResult("new_conversation", recipient, title, body);
	}

	/**
	 * Each Conversation's name is the key of its other participant; extras maps every
	 * participant's key to the server's struct for them.
	 */
	@SuppressWarnings("unchecked")
	public ListResult<ConversationList> getConversations(long moduleId, int page, int pageSize) throws Exception {
		HashMap<String, Object> struct = api().callStruct("get_conversations", page * pageSize, pageSize);
		ListResult<ConversationList> result = new ListResult<ConversationList>();
		result.success = Boolean.TRUE.equals(struct.get("result"));
		result.message = (String) struct.get("result_text");
		if (result.success) {
			result.value = new ConversationList();
			for (Object o : (Object[]) struct.get("conversations")) {
				HashMap<String, Object> s = (HashMap<String, Object>) o;
				Conversation conversation = new Conversation();
				conversation.id = (String) s.get("conv_id");
				conversation.name = (String) s.get("partner");
				conversation.title = (String) s.get("title");
				conversation.date = (java.util.Date) s.get("last_time");
				conversation.extras = (HashMap<String, Object>) s.get("participants");
				result.value.items.add(conversation);
			}
		}
		return result;
	}

	public static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
