/*
 * The sign-in form: the user name and password go untrimmed to ForumManager.signIn, which stores
 * them on the module only if the forum accepts them.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.service.result.ServiceResult;

import in.svnenglishschool.R;

public class ForumSignInActivity extends ForumFormActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.forum_sign_in, R.id.username, R.id.password);
	}

	@Override
	public ServiceResult<Void> send(String... values) {
		return appContext.forumManager.signIn(moduleId, values[0], values[1]);
	}
}
