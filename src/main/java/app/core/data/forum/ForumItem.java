package app.core.data.forum;

import java.util.Date;

/**
 * One row of a topic list: a forum (forumId, forumName, hasNewPost) or a topic.
 */
public class ForumItem {
	public enum ItemType {
		Forum, Topic
	}

	public ItemType type;
	public String forumId;
	public String forumName;
	public String topicId;
	public String title;
	public boolean isSticky;
	public boolean isAnnouncement;
	public boolean isClosed;
	public boolean isDeleted;
	public int replyCount;
	public boolean hasNewPost;
	public int viewCount;
	public String authorName;
	public String authorUserName;
	public String authorId;
	public int likeCount;
	public Date lastReplyTime;
	public Date postTime;
	public String shortContent;
	public String avatarUrl;
	public boolean isSubscribed;
	public boolean canStick;
	public boolean canClose;
	public boolean canDelete;
	public boolean canApprove;
	public boolean canMove;
	public boolean isApproved;
	public boolean isBanned;
}
