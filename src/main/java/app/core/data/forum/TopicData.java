package app.core.data.forum;

import java.util.Date;

public class TopicData {
	public String forumId;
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
	public boolean canRename;
	public boolean canMove;
	public boolean isApproved;
	public boolean isBanned;
}
