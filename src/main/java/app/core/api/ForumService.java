package app.core.api;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.core.data.forum.ForumData;
import app.core.data.forum.SubForum;
import app.core.data.forum.TopicData;

/**
 * The forum site's API: XML-RPC calls to the forum's address. The token that login hands back
 * goes first with every later call, so that the server knows the signed-in user; a guest sends "".
 */
public class ForumService {
	public static class ListResult {
		public boolean success;
		public String message;
		public Object data;
	}

	public static class TopicResult {
		public boolean success;
		public String message;
	}

	public final XmlRpcClient client = new XmlRpcClient();
	public String token = "";

	public ForumService(String url) throws MalformedURLException {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(url));
		client.setConfig(config);
	}

	/** The forum site's own address: its XML-RPC address ends in a slash there. */
	public static String getSiteUrl(ForumData forum) {
		return forum.url.endsWith("/") ? forum.url : forum.url + "/";
	}

	public static String getTopicUrl(ForumData forum, String topicId, String title, String forumId, boolean isAnnouncement) {
		if (isAnnouncement) {
			return getSiteUrl(forum) + "announcements/" + topicId;
		}
		return getSiteUrl(forum) + "forums/" + forumId + "/topics/" + topicId;
	}

	public static String getConversationUrl(ForumData forum, String conversationId) {
		return getSiteUrl(forum) + "conversations/" + conversationId;
	}

	/** Calls the method with the token before the given parameters. A fault or failure throws. */
	public Object call(String method, Object... params) throws XmlRpcException {
		Object[] all = new Object[params.length + 1];
		all[0] = token;
		System.arraycopy(params, 0, all, 1, params.length);
		return client.execute(method, all);
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> callStruct(String method, Object... params) throws XmlRpcException {
		return (HashMap<String, Object>) call(method, params);
	}

	/** Signs in; the token is kept when the server accepts. */
	public boolean login(String userName, String password) throws XmlRpcException {
		HashMap<String, Object> result = (HashMap<String, Object>) client.execute("login", new Object[] { userName, password });
		if (Boolean.TRUE.equals(result.get("result"))) {
			token = (String) result.get("token");
			return true;
		}
		return false;
	}

	public List<TopicData> callTopics(String method, Object... params) throws XmlRpcException {
		return toTopics((Object[]) call(method, params));
	}

	public ListResult callTopicList(String method, Object... params) throws XmlRpcException {
		HashMap<String, Object> struct = callStruct(method, params);
		ListResult result = new ListResult();
		result.success = Boolean.TRUE.equals(struct.get("result"));
		result.message = (String) struct.get("result_text");
		if (result.success) {
			result.data = toTopics((Object[]) struct.get("topics"));
		}
		return result;
	}

	public TopicResult callTopicResult(String method, Object... params) throws XmlRpcException {
		HashMap<String, Object> struct = callStruct(method, params);
		TopicResult result = new TopicResult();
		result.success = Boolean.TRUE.equals(struct.get("result"));
		result.message = (String) struct.get("result_text");
		return result;
	}

	@SuppressWarnings("unchecked")
	public static List<SubForum> toForums(Object[] structs) {
		List<SubForum> forums = new ArrayList<SubForum>();
		for (Object o : structs) {
			HashMap<String, Object> s = (HashMap<String, Object>) o;
			SubForum forum = new SubForum();
			forum.id = (String) s.get("forum_id");
			forum.name = (String) s.get("forum_name");
			forum.description = (String) s.get("description");
			forum.parentId = (String) s.get("parent_id");
			forum.isCategory = Boolean.TRUE.equals(s.get("is_category"));
			forum.isSubscribed = Boolean.TRUE.equals(s.get("is_subscribed"));
			forum.hasNewPost = Boolean.TRUE.equals(s.get("new_post"));
			forums.add(forum);
		}
		return forums;
	}

	@SuppressWarnings("unchecked")
	public static List<TopicData> toTopics(Object[] structs) {
		List<TopicData> topics = new ArrayList<TopicData>();
		for (Object o : structs) {
			HashMap<String, Object> s = (HashMap<String, Object>) o;
			TopicData topic = new TopicData();
			topic.forumId = (String) s.get("forum_id");
			topic.topicId = (String) s.get("topic_id");
			topic.title = (String) s.get("title");
			topic.isClosed = Boolean.TRUE.equals(s.get("is_closed"));
			topic.isDeleted = Boolean.TRUE.equals(s.get("is_deleted"));
			topic.isSubscribed = Boolean.TRUE.equals(s.get("is_subscribed"));
			topic.hasNewPost = Boolean.TRUE.equals(s.get("new_post"));
			topic.replyCount = (Integer) s.get("reply_count");
			topic.viewCount = (Integer) s.get("view_count");
			topic.likeCount = (Integer) s.get("like_count");
			topic.authorId = (String) s.get("author_id");
			topic.authorUserName = (String) s.get("author_user_name");
			topic.authorName = (String) s.get("author_name");
			topic.postTime = (Date) s.get("post_time");
			topic.lastReplyTime = (Date) s.get("last_reply_time");
			topic.shortContent = (String) s.get("short_content");
			topic.avatarUrl = (String) s.get("icon_url");
			topics.add(topic);
		}
		return topics;
	}
}
