/*
 * Slides by its own height with a view animation: hide moves it fully below its place and show
 * brings it back; before layout the height is 0, so hide has no visible effect.
 */
package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * MainActivity's bottom navigation; it slides out below the screen while a list scrolls up.
 */
public class BottomBar extends BottomNavigationView {
	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void hide() {
		animate().translationY(getHeight());
	}

	public void show() {
		animate().translationY(0);
	}
}
