/*
 * Children are looked up by id on each check, so the ids may name views added later; ids that are
 * not found are skipped.
 */
package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose content holds several children, one of them shown at a time: a pull
 * refreshes only when the shown one of those children is scrolled to its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
	public int[] swipeableChildren = new int[0];

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeableChildren(int... ids) {
		swipeableChildren = ids;
	}

	@Override
	public boolean canChildScrollUp() {
		for (int id : swipeableChildren) {
			View child = findViewById(id);
			// A pull is allowed as soon as one listed child is shown and at its top; when none
			// matches, this reports scrollable and no pull starts.
			if (child != null && child.isShown() && !child.canScrollVertically(-1)) {
				return false;
			}
		}
		return true;
	}
}
