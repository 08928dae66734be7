/*
 * Keeps one user name and password per module in the private "credentials" preferences, under keys
 * ending in the forum's id: id 7 gives user_name_7 and password_7.
 */
package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumData;

/** The user name and password that a forum module accepted, kept per module id. */
public class CredentialStore {
	public final SharedPreferences preferences;

	public CredentialStore(Context context) {
		preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
	}

	public String getUserName(ForumData forum) {
		// Null when nothing was saved for this id.
		return preferences.getString("user_name_" + forum.id, null);
	}

	public String getPassword(ForumData forum) {
		return preferences.getString("password_" + forum.id, null);
	}

	public void save(ForumData forum, String userName, String password) {
		// Saving again overwrites both values; apply writes to disk in the background.
		preferences.edit().putString("user_name_" + forum.id, userName).putString("password_" + forum.id, password)
				.apply();
	}
}
