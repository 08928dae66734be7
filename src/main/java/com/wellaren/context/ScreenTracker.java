/*
 * Writes each screen's enum name to the info log under the tag ScreenTracker and records nothing
 * else.
 */
package com.wellaren.context;

import android.util.Log;

import app.core.constants.ForumEnums.ScreenId;

/**
 * Stand-in for an analytics service, which the app can't reach here: it only writes the name of
 * each screen shown to the log.
 */
public class ScreenTracker {
	public void trackScreen(ScreenId screen) {
		Log.i("ScreenTracker", screen.name());
	}
}
