/*
 * One page of conversations, in the order the server sends them; the list starts empty and is
 * never null.
 */
package app.model.forum;

import java.util.ArrayList;
import java.util.List;

public class ConversationPage {
	public List<ForumConversation> conversations = new ArrayList<>();
}
