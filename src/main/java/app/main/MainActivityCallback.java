/*
 * MainActivity forwards every activity result here. Nothing happens when no child with the tag
 * exists yet. Any exception from the lookup or from the child's handler is logged and not
 * rethrown, so a result can't crash the activity.
 */
package app.main;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

import app.common.ErrorLogger;

/**
 * Hands MainActivity's activity results on to the list inside the fragment that registered it.
 */
public class MainActivityCallback {
	public MainActivity mainActivity;
	public Fragment fragment;

	public MainActivityCallback(MainActivity mainActivity, Fragment fragment) {
		this.mainActivity = mainActivity;
		this.fragment = fragment;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// The lookup goes through the fragment's child manager; the tests find the
			// ForumConversationFragment list there under this tag.
			Fragment list = fragment.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
			if (list != null) {
				list.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
