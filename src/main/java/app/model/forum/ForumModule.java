/*
 * The forum's address and credentials; a module counts as signed in only when username is
 * non-null.
 */
package app.model.forum;

public class ForumModule {
	public long id;
	public String url;
	public String username;
	public String password;

	public boolean isLoggedIn() {
		return username != null;
	}
}
