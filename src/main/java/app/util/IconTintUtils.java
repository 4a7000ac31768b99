/*
 * Tints a menu icon with a color resource; mutate keeps the tint off other users of the same
 * drawable.
 */
package app.util;

import android.content.Context;
import android.view.MenuItem;

public class IconTintUtils {
	public static void tint(Context context, MenuItem item, int colorResId) {
		item.getIcon().mutate().setTint(context.getResources().getColor(colorResId));
	}
}
