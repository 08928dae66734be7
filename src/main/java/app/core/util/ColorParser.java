package app.core.util;

import android.graphics.Color;

public class ColorParser {
	public static int parseColor(String color) {
		return Color.parseColor(color);
	}

	/**
	 * Color.WHITE for text on a dark colour, Color.BLACK on a light one (perceived brightness).
	 */
	public static int getContrastColor(String color) {
		int c = parseColor(color);
		double brightness = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
		return brightness < 0.5 ? Color.WHITE : Color.BLACK;
	}
}
