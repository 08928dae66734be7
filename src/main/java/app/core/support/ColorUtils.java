package app.core.support;

import android.graphics.Color;

public class ColorUtils {
	/**
	 * Darkens each channel by the given fraction: 0.2 keeps 80% of it. Alpha stays.
	 */
	public static int darken(int color, double fraction) {
		double keep = 1.0 - fraction;
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep),
				(int) (Color.blue(color) * keep));
	}
}
