package app.core.data.forum;

public class SubForum {
	public String id;
	public String name;
	public String description;
	/** Top-level forums share the root parentId "-1". */
	public String parentId;
	public boolean isCategory;
	public boolean isSubscribed;
	public boolean hasNewPost;
}
