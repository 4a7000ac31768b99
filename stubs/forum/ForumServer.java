/*
 * A stand-in for the forum server that the app talks to: a small XML-RPC forum on 127.0.0.1, with the users given
 * at its start and the conversations kept in memory. It knows the caller by HTTP basic auth.
 * Start: ForumServer PORT NAME:PASSWORD[:ICON_URL]...
 */
package forum;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ForumServer {
	/** User name to {id, password, icon URL}. */
	public final Map<String, String[]> users = new LinkedHashMap<>();
	public final List<HashMap<String, Object>> conversations = new ArrayList<>();
	public final WebServer webServer;

	public ForumServer(int port, String... accounts) throws Exception {
		for (String account : accounts) {
			String[] parts = account.split(":", 3);
			users.put(parts[0], new String[] { String.valueOf(users.size() + 1), parts[1], parts.length > 2 ? parts[2] : "" });
		}
		PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		mapping.setRequestProcessorFactoryFactory(type -> request -> {
			XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
			return new Session(config.getBasicUserName(), config.getBasicPassword());
		});
		mapping.addHandler("forum", Session.class);
		webServer = new WebServer(port, InetAddress.getByName("127.0.0.1"));
		webServer.getXmlRpcServer().setHandlerMapping(mapping);
		webServer.start();
	}

	public String[] user(String name, String password) throws XmlRpcException {
		String[] user = users.get(name);
		if (user == null || !user[1].equals(password)) {
			throw new XmlRpcException("Wrong user name or password.");
		}
		return user;
	}

	public class Session {
		public final String name;
		public final String password;

		public Session(String name, String password) {
			this.name = name;
			this.password = password;
		}

		String[] caller() throws XmlRpcException {
			if (name == null) {
				throw new XmlRpcException("Please sign in first.");
			}
			return user(name, password);
		}

		public boolean login(String name, String password) throws XmlRpcException {
			user(name, password);
			return true;
		}

		/** The caller's conversations, newest first, from start to end. */
		public Object[] get_conversations(int start, int end) throws XmlRpcException {
			String id = caller()[0];
			List<HashMap<String, Object>> mine = new ArrayList<>();
			synchronized (conversations) {
				for (int i = conversations.size() - 1; i >= 0; i--) {
					if (((Map<?, ?>) conversations.get(i).get("participants")).containsKey(id)) {
						mine.add(conversations.get(i));
					}
				}
			}
			return mine.subList(Math.min(start, mine.size()), Math.min(end + 1, mine.size())).toArray();
		}

		public String new_conversation(Object[] recipients, String subject, String body) throws XmlRpcException {
			String[] author = caller();
			HashMap<String, Object> participants = new HashMap<>();
			for (Object recipient : recipients) {
				String[] user = users.get(recipient);
				if (user == null) {
					throw new XmlRpcException("There is no user named " + recipient + ".");
				}
				participants.put(user[0], participant(recipient));
			}
			participants.put(author[0], participant(name));
			synchronized (conversations) {
				HashMap<String, Object> conversation = new HashMap<>();
				conversation.put("id", String.valueOf(conversations.size() + 1));
				conversation.put("title", subject);
				conversation.put("body", body);
				conversation.put("author_id", author[0]);
				conversation.put("participants", participants);
				conversation.put("date", new Date());
				conversations.add(conversation);
				return (String) conversation.get("id");
			}
		}

		HashMap<String, Object> participant(Object name) {
			HashMap<String, Object> participant = new HashMap<>();
			participant.put("username", name.toString().getBytes());
			if (users.get(name)[2].length() > 0) {
				participant.put("icon_url", users.get(name)[2]);
			}
			return participant;
		}
	}

	public static void main(String[] args) throws Exception {
		new ForumServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Forum stand-in at http://127.0.0.1:" + args[0] + "/");
	}
}
