/*
 * The new-conversation form: recipients, subject and message go to ForumManager.newConversation.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.service.result.ServiceResult;

import in.svnenglishschool.R;

public class ForumNewConversationActivity extends ForumFormActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.forum_new_conversation, R.id.recipients, R.id.subject, R.id.message);
	}

	@Override
	public ServiceResult<Void> send(String... values) {
		// Recipients are split on commas with any spaces around them: " bob , alice" gives ["bob",
		// "alice"].
		return appContext.forumManager.newConversation(moduleId, values[0].trim().split("\\s*,\\s*"), values[1],
				values[2]);
	}
}
