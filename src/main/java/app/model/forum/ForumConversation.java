/*
 * One conversation, as ForumManager copies it from the server's struct fields id, title,
 * author_id, participants and date.
 */
package app.model.forum;

import java.util.Date;
import java.util.HashMap;

public class ForumConversation {
	public String id;
	public String title;
	public String authorId;
	/** Author id to the author's struct: "username" (byte[]) and "icon_url" (String). */
	public HashMap<String, Object> participants;
	public Date date;
}
