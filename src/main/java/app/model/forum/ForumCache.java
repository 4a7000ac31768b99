/*
 * App-wide holder of the last tapped conversation, which MainActivity reads to title its dialog.
 */
package app.model.forum;

public class ForumCache {
	public ForumConversation selectedConversation;
}
