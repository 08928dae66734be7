package app.core.data.forum;

import java.util.HashMap;
import java.util.List;

/**
 * One forum module: the forum site's address and what the server said of its settings, the
 * signed-in (or guest) account and its forum tree.
 */
public class ForumData {
	public long id;
	public String name;
	/** The forum's XML-RPC address. */
	public String url;
	public HashMap<String, Object> config;
	public HashMap<String, Object> account;
	public List<SubForum> forums;

	public boolean isSignedIn() {
		return account != null && account.get("user_name") instanceof String
				&& ((String) account.get("user_name")).length() > 0;
	}

	public boolean isUnreadSupported() {
		return config != null && Boolean.TRUE.equals(config.get("unread_supported"));
	}

	public boolean isGuestSearchAllowed() {
		return config != null && Boolean.TRUE.equals(config.get("guest_search"));
	}
}
