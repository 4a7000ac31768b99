/*
 * Each public call builds a ServiceResult, runs one XML-RPC method through call, and sets success
 * only when no exception came back; failures go through fail. The single module's credentials,
 * which signIn sets, are sent as HTTP basic auth on every later call.
 */
package com.appyet.manager;

import android.content.Context;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import app.common.ErrorLogger;
import app.model.forum.ConversationPage;
import app.model.forum.ForumConversation;
import app.model.forum.ForumModule;
import app.service.result.ServiceResult;

import in.svnenglishschool.R;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;

/**
 * Talks XML-RPC to the forum of the module in the app's settings; a signed-in module calls as its user.
 */
public class ForumManager {
	public ForumModule module = new ForumModule();

	public ForumManager(Context context) {
		module.id = context.getResources().getInteger(R.integer.forum_module_id);
		module.url = context.getString(R.string.forum_url);
	}

	public ForumModule getModule(long moduleId) {
		// Only the module from the app's settings exists; any other id gives null, and call then
		// throws a NullPointerException that fail logs with no message.
		return moduleId == module.id ? module : null;
	}

	/**
	 * A new client is built per call, so a change to the module's credentials applies from the
	 * next call. Signed out, the user name is null, and the tests show the server then asks the
	 * caller to sign in.
	 */
	public Object call(ForumModule module, String method, Object... params) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(module.url));
		config.setBasicUserName(module.username);
		config.setBasicPassword(module.password);
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		return client.execute(method, params);
	}

	/**
	 * Logs the failure; only an error that the server answered has a message to show.
	 */
	public void fail(ServiceResult<?> result, Exception ex) {
		ErrorLogger.log(ex);
		// A fault the server returns arrives as an XmlRpcException with no cause. A transport
		// failure, such as a stopped server, carries a cause and leaves message null, so callers
		// show a standard text.
		if (ex instanceof XmlRpcException && ex.getCause() == null) {
			result.message = ex.getMessage();
		}
	}

	public ServiceResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
		ServiceResult<ConversationPage> result = new ServiceResult<>();
		try {
			// Bounds are inclusive: page 1 with a page size of 20 asks for items 20 to 39.
			Object[] items = (Object[]) call(getModule(moduleId), "forum.get_conversations", page * pageSize,
					(page + 1) * pageSize - 1);
			result.data = new ConversationPage();
			for (Object item : items) {
				// Each struct is cast to HashMap; any other shape throws ClassCastException, which
				// lands in fail with data partly filled and success false.
				HashMap<String, Object> map = (HashMap<String, Object>) item;
				ForumConversation conversation = new ForumConversation();
				conversation.id = (String) map.get("id");
				conversation.title = (String) map.get("title");
				conversation.authorId = (String) map.get("author_id");
				conversation.participants = (HashMap<String, Object>) map.get("participants");
				conversation.date = (Date) map.get("date");
				result.data.conversations.add(conversation);
			}
			result.success = true;
		} catch (Exception ex) {
			fail(result, ex);
		}
		return result;
	}

	public ServiceResult<Void> signIn(long moduleId, String username, String password) {
		ServiceResult<Void> result = new ServiceResult<>();
		try {
			ForumModule module = getModule(moduleId);
			// The login call still sends the old credentials as basic auth and the new ones only
			// as parameters; they are stored after the call returns, so a rejected login leaves
			// the module unchanged.
			call(module, "forum.login", username, password);
			module.username = username;
			module.password = password;
			result.success = true;
		} catch (Exception ex) {
			fail(result, ex);
		}
		return result;
	}

	public ServiceResult<Void> newConversation(long moduleId, String[] recipients, String subject, String message) {
		ServiceResult<Void> result = new ServiceResult<>();
		try {
			// The id the server returns is dropped; success carries no data.
			call(getModule(moduleId), "forum.new_conversation", recipients, subject, message);
			result.success = true;
		} catch (Exception ex) {
			fail(result, ex);
		}
		return result;
	}
}
