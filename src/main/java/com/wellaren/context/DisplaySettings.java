/*
 * Reads the search mode from the default shared preferences on every call, so a changed setting
 * applies at once; while "search_mode" is unset, the resource default_search_mode is used.
 */
package com.wellaren.context;

import android.content.Context;
import android.preference.PreferenceManager;

import com.naa.songs.icon.group.R;

public class DisplaySettings {
	public final Context context;

	public DisplaySettings(Context context) {
		this.context = context;
	}

	/** 1: search in the topic list's menu; 2: also the search box under the app bar. */
	public int getSearchMode() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("search_mode",
				context.getResources().getInteger(R.integer.default_search_mode));
	}
}
