package app.core.data.forum;

import java.util.ArrayList;
import java.util.List;

public class ConversationList {
	public List<Conversation> items = new ArrayList<Conversation>();
}
