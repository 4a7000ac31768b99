/*
 * A single test method that drives the whole app, reusing MainActivityTest's start, loaded, row
 * and text helpers against the configured forum rather than a local server.
 */
package com.appyet.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.appyet.context.ApplicationContext;

import app.forum.ui.ForumConversationFragment;
import in.svnenglishschool.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric against the forum at the URL in its settings (signed in as -Dforum.user with
 * -Dforum.password when given), prints what the list shows and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
	@Test
	public void run() throws Exception {
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		if (System.getProperty("forum.user") != null) {
			// Module id 1 is the configured forum module; the result is not checked, so a rejected
			// sign-in just leaves the module signed out.
			app.forumManager.signIn(1, System.getProperty("forum.user"), System.getProperty("forum.password"));
		}
		MainActivity activity = MainActivityTest.start();
		ForumConversationFragment list = MainActivityTest.loaded(activity);
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		// When the list has no adapter, no rows are printed.
		for (int i = 0; list.adapter != null && i < list.adapter.getCount(); i++) {
			View row = MainActivityTest.row(list, i);
			System.out.println(MainActivityTest.text(row, R.id.conversationauthor) + " | "
					+ MainActivityTest.text(row, R.id.conversationtime) + " | " + MainActivityTest.text(row, R.id.conversationtitle));
		}
		View screen = activity.getWindow().getDecorView();
		// NATIVE graphics mode makes the decor view draw real pixels into this bitmap; the target
		// folder must already exist, or FileOutputStream throws.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
	}
}
