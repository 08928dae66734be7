package app.core.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuTintUtils {
	/**
	 * Tints the item's icon with the colour resource; an item without icon stays as it is.
	 */
	public static void tint(Context context, MenuItem item, int colorResId) {
		Drawable icon = item.getIcon();
		if (icon == null) {
			return;
		}
		icon = DrawableCompat.wrap(icon.mutate());
		DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorResId));
		item.setIcon(icon);
	}
}
