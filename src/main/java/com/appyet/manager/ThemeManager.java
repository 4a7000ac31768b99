/*
 * Reads the dark-theme flag and the action bar color string from resources once, at construction;
 * darkTheme is public, and the tests set it directly.
 */
package com.appyet.manager;

import android.content.Context;

import in.svnenglishschool.R;

/**
 * The theme chosen in the app's settings.
 */
public class ThemeManager {
	public boolean darkTheme;
	public Theme theme = new Theme();

	public static class Theme {
		public String ActionBarBgColor;
	}

	public ThemeManager(Context context) {
		darkTheme = context.getResources().getBoolean(R.bool.dark_theme);
		theme.ActionBarBgColor = context.getString(R.string.action_bar_bg_color);
	}

	public boolean isDarkTheme() {
		return darkTheme;
	}

	public Theme getTheme() {
		return theme;
	}
}
