package app.core.util;

import android.util.Log;

public class Logger {
	public static final String TAG = "App";

	public static void logException(Exception ex) {
		Log.e(TAG, String.valueOf(ex.getMessage()), ex);
	}

	public static void logError(Error error) {
		Log.e(TAG, String.valueOf(error.getMessage()), error);
	}
}
