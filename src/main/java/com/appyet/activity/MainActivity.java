/*
 * The launcher screen. On first creation it places a ForumBrowseFragment for the configured forum
 * module over the whole content area. It forwards activity results to whichever
 * MainActivityCallback was registered, and answers a conversation choice with a dialog titled by
 * the cached selection.
 */
package com.appyet.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;

import app.common.ErrorLogger;
import app.forum.ui.ForumBrowseFragment;
import app.forum.ui.ForumConversationFragment;
import app.main.MainActivityCallback;
import app.model.forum.ForumConversation;

import in.svnenglishschool.R;

public class MainActivity extends AppCompatActivity implements ForumConversationFragment.OnConversationSelectedListener {
	public MainActivityCallback activityCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Skipped on recreation, because the fragment manager restores the fragment itself and
			// adding it again would stack a second copy.
			if (savedInstanceState == null) {
				Fragment fragment = new ForumBrowseFragment();
				Bundle bundle = new Bundle();
				// The same resource gives ForumManager its module id, so getModule finds the
				// module from this argument.
				bundle.putLong("ModuleId", getResources().getInteger(R.integer.forum_module_id));
				fragment.setArguments(bundle);
				getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	public void setActivityCallback(MainActivityCallback activityCallback) {
		this.activityCallback = activityCallback;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are dropped until setActivityCallback has been called.
		if (activityCallback != null) {
			activityCallback.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConversationSelected(Long moduleId, String conversationId) {
		// The arguments are not used; the conversation comes from the app-wide cache, which the
		// tests show a row tap fills before this call.
		ForumConversation conversation = ((ApplicationContext) getApplicationContext()).forumCache.selectedConversation;
		new AlertDialog.Builder(this).setTitle(conversation.title).show();
	}
}
