/*
 * Gives the theme's colour strings, read once in the constructor, and tells from the current
 * configuration, read on each call, whether night mode is on.
 */
package com.wellaren.context;

import android.content.Context;
import android.content.res.Configuration;

import com.naa.songs.icon.group.R;

/**
 * Dark or light by the system's night mode; the theme's colours come from the app's resources.
 */
public class ThemeManager {
	public static class Theme {
		public String ActionBarBgColor;
		public String FloatActionButtonBgColor;
	}

	public final Context context;
	public final Theme theme = new Theme();

	public ThemeManager(Context context) {
		this.context = context;
		theme.ActionBarBgColor = colorString(R.color.primary);
		theme.FloatActionButtonBgColor = colorString(R.color.accent);
	}

	public String colorString(int colorResId) {
		// Masks off the alpha byte and prints six upper-case hex digits: 0xFF3F51B5 becomes
		// "#3F51B5".
		return String.format("#%06X", 0xFFFFFF & context.getResources().getColor(colorResId));
	}

	public boolean isDarkTheme() {
		int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return night == Configuration.UI_MODE_NIGHT_YES;
	}

	public Theme getTheme() {
		return theme;
	}
}
