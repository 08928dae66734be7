package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
	public String id;
	/** The key of the other participant in extras. */
	public String name;
	public String title;
	public Date date;
	/** Each participant's key mapped to the server's struct for them (username, icon_url). */
	public HashMap<String, Object> extras;
}
