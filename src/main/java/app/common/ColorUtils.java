/*
 * Parses "#RRGGBB", "#AARRGGBB" or a color name through Color.parseColor; any other input throws
 * IllegalArgumentException.
 */
package app.common;

import android.graphics.Color;

public class ColorUtils {
	public static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
