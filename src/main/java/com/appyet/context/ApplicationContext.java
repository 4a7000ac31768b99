/*
 * The app's Application, which creates the shared theme, forum and cache objects once; activities
 * reach them by casting getApplicationContext. Fresco is initialized first. If any step throws,
 * the error is logged and the later fields stay null.
 */
package com.appyet.context;

import android.app.Application;

import com.appyet.manager.ForumManager;
import com.appyet.manager.ThemeManager;
import com.facebook.drawee.backends.pipeline.Fresco;

import app.common.ErrorLogger;
import app.model.forum.ForumCache;

public class ApplicationContext extends Application {
	public ThemeManager themeManager;
	public ForumManager forumManager;
	public ForumCache forumCache;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			Fresco.initialize(this);
			themeManager = new ThemeManager(this);
			forumManager = new ForumManager(this);
			forumCache = new ForumCache();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
