package com.wellaren.activity;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.widget.menu.sheet.MenuSheet;

/** A bottom sheet listing a menu resource's items. */
public class MenuBottomSheetDialog extends BottomSheetDialog {
	public final MenuSheet menuSheet;

	public MenuBottomSheetDialog(Context context, int menuResId) {
		super(context);
		menuSheet = new MenuSheet(getContext(), menuResId);
		setContentView(menuSheet);
	}

	public void setOnMenuItemClickListener(MenuSheet.OnMenuItemClickListener listener) {
		menuSheet.setOnMenuItemClickListener(listener);
	}
}
