/*
 * Creates the app-wide managers once, in onCreate, as public fields that activities and fragments
 * reach by casting getApplicationContext; every activity started through this context is also put
 * into a new task.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.wellaren.view.BottomBar;

import app.core.service.ForumService;

/**
 * The app's shared state.
 */
public class ApplicationContext extends Application {
	public ForumService forumManager;
	public ThemeManager themeManager;
	public ForumSession forumSession;
	public ModuleManager moduleManager;
	public CredentialStore credentialStore;
	public DisplaySettings displaySettings;
	public ScreenTracker tracker;
	/** Set by MainActivity. */
	public BottomBar bottomBar;

	@Override
	public void onCreate() {
		super.onCreate();
		// Fresco must be initialized before any drawee view is inflated, so this runs first.
		Fresco.initialize(this);
		moduleManager = new ModuleManager();
		forumManager = new ForumService(this);
		themeManager = new ThemeManager(this);
		forumSession = new ForumSession();
		credentialStore = new CredentialStore(this);
		displaySettings = new DisplaySettings(this);
		tracker = new ScreenTracker();
	}

	/** The fragments start screens through this context, outside any activity's task. */
	@Override
	public void startActivity(Intent intent) {
		// Without FLAG_ACTIVITY_NEW_TASK, Android rejects starting an activity from a non-activity
		// context.
		super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
